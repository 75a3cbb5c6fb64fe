/*
 * Checks that DataSources writes data source entries with their credentials encrypted and reads
 * them back decrypted. It also checks that the written file validates against datasource.xsd and
 * that a file which does not parse is refused without being touched. Each test starts from the
 * reset configuration, which already holds ReportDB.
 */
package com.platform.perf.commons.datasourcetools.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;

import com.platform.perf.commons.TestEnv;
import com.platform.perf.commons.xml.XmlHelper;

public class DataSourcesTest {
    @Before
    public void setUp() throws Exception {
        TestEnv.resetConf();
    }

    @Test
    public void addedDataSourceReadsBackDecryptedAndValid() throws Exception {
        HashMap<String, String> props = new HashMap<String, String>();
        props.put("maxActive", "12");
        // Arguments in order: name, driver, URL, cipher, user, password, an empty value and the
        // extra properties. The user and password hold XML special characters to check escaping.
        DataSources.getInstance().addDataSource(new DataSource("Sales", "org.apache.derby.jdbc.ClientDriver",
                "jdbc:derby://localhost:1527/Sales", "des56", "sa<les>", "pw&\"1", "", props));

        File xml = new File(TestEnv.conf(), "datasource.xml");
        String text = FileUtils.readFileToString(xml, StandardCharsets.UTF_8);
        // The escaped user name does not appear in the file, so the credentials are not stored as
        // text.
        assertFalse("credentials are stored encrypted", text.contains("sa&lt;les"));
        assertTrue(new XmlHelper().validate(xml.getPath(), new File(TestEnv.conf(), "datasource.xsd").getPath()));

        // Drops the cached instance so the reads below come from the written file.
        DataSources.removeInstance();
        DataSource ds = DataSources.getInstance().getDataSource("Sales");
        assertEquals("sa<les>", ds.getUserName());
        assertEquals("pw&\"1", ds.getPassword());
        assertEquals("12", ds.getMaxActive());
        assertEquals("des56", ds.getCipher());
        // The existing ReportDB survives the addition and stays the default.
        assertEquals("perf", DataSources.getInstance().getDataSource("ReportDB").getUserName());
        assertEquals("ReportDB", DataSources.getInstance().getDefaultDataSource().getName());
    }

    @Test
    public void aFileThatDoesNotParseIsRefusedAndKept() throws Exception {
        File xml = new File(TestEnv.conf(), "datasource.xml");
        // An attribute name with no value makes the file fail to parse.
        String broken = FileUtils.readFileToString(xml, StandardCharsets.UTF_8).replace("<ds:DataSources ", "<ds:DataSources broken ");
        FileUtils.writeStringToFile(xml, broken, StandardCharsets.UTF_8);
        DataSources.removeInstance();
        try {
            // Removal refuses the file with IllegalArgumentException, and the file keeps the
            // broken text as it was.
            DataSources.getInstance().removeDataSource("Sales");
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals(broken, FileUtils.readFileToString(xml, StandardCharsets.UTF_8));
        }
    }

    @Test
    public void writtenFileFailsValidationWhenAttributeMissing() throws Exception {
        // An entry without a Password attribute does not pass the schema.
        TestEnv.writeDataSources("<ds:DataSource Name=\"A\" Driver=\"d\" Connection=\"c\" UserName=\"u\" Default=\"true\"/>");
        File xml = new File(TestEnv.conf(), "datasource.xml");
        assertFalse(new XmlHelper().validate(xml.getPath(), new File(TestEnv.conf(), "datasource.xsd").getPath()));
    }
}
