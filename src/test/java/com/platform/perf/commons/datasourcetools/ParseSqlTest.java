/*
 * Checks that ParseSql splits a script file into statements at the end delimiter. Comment lines,
 * block comments, blank lines and a line holding only the delimiter produce no statement. The
 * delimiter is removed, and the exact spacing of each expected string is part of what is checked.
 * Each doExcute call reads the file again.
 */
package com.platform.perf.commons.datasourcetools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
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
        // The lone ";" line yields no empty statement, so three statements remain.
        List<String> expected = Arrays.asList(" create table A (ID int)", "insert into A  values (1)", " select * from A");
        assertEquals(expected, parser.doExcute());
        // A second call rereads the file and returns the same list, so no statements are carried
        // over between calls.
        assertEquals("the file is read again", expected, parser.doExcute());

        FileUtils.writeStringToFile(sql, "select 1\nfrom A GO\n", StandardCharsets.UTF_8);
        // With GO as delimiter, the two lines join into one statement ending before GO.
        parser.setEndDelimiter("GO");
        assertEquals(Arrays.asList("select 1  from A "), parser.doExcute());
        // After the file is deleted, doExcute fails with FileNotFoundException.
        sql.delete();
        try {
            parser.doExcute();
            fail("a missing file");
        } catch (FileNotFoundException e) {
            // its own cause
        }
    }
}
