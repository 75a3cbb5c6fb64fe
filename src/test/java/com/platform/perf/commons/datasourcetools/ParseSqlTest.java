package com.platform.perf.commons.datasourcetools;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class ParseSqlTest {
    @Test
    public void splitsAScriptIntoStatements() throws Exception {
        File sql = File.createTempFile("script", ".sql");
        FileUtils.writeStringToFile(sql, "-- a comment;\n\ncreate table A (ID int);\n/* one line */\n/* several\n lines; */\n"
                + "insert into A\n  values (1);\n   ;\nselect * from A;\n", StandardCharsets.UTF_8);
        ParseSql parser = new ParseSql();
        parser.setFileName(sql.getPath());
        List<String> expected = Arrays.asList(" create table A (ID int)", "insert into A  values (1)", " select * from A");
        assertEquals(expected, parser.doExcute());
        assertEquals("the file is read again", expected, parser.doExcute());
        sql.delete();
    }
}
