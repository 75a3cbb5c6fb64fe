/*
 * Runs each data source tool as a separate program through TestEnv.run, then checks its exit code,
 * its printed output and the data sources read back through DataSources. The dialog tests run only
 * when a DISPLAY is set; otherwise Assume skips them. Exit codes are part of each tool's contract,
 * so these tests pin every code a tool can give for the cases shown.
 */
package com.platform.perf.commons.datasourcetools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;

import org.apache.commons.io.FileUtils;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

import com.platform.perf.commons.TestEnv;
import com.platform.perf.commons.datasourcetools.jdbc.DataSource;
import com.platform.perf.commons.datasourcetools.jdbc.DataSources;

/** The data source tools, each run as its own program. */
public class DataSourceToolsTest {
    /**
     * Prefix for the fully qualified main class names handed to TestEnv.run.
     */
    private static final String PKG = "com.platform.perf.commons.datasourcetools.";

    @Before
    public void setUp() throws Exception {
        TestEnv.useDerby();
    }

    @Test
    public void dbconfigRemovesADataSource() throws Exception {
        TestEnv.writeDataSources(TestEnv.derbySource("ReportDB", "localhost", 1527, true), TestEnv.derbySource("Sales", "localhost", 1527, false));
        // Removal from the command line leaves the other data source untouched, as the assertions
        // below check.
        TestEnv.Result r = TestEnv.run(null, null, PKG + "DataSourceProperty", "-remove", "Sales");
        assertEquals(r.out, 0, r.code);
        assertTrue(r.out.contains("The data source Sales is removed."));
        assertNull(DataSources.getInstance().getDataSource("Sales"));
        assertNotNull(DataSources.getInstance().getDataSource("ReportDB"));
    }

    @Test
    public void dbconfigRefusesADuplicateNameAndAMissingFile() throws Exception {
        // Adding under the name ReportDB, which already exists, is refused before any prompt and
        // ends with exit code 255.
        TestEnv.Result r = TestEnv.run(null, "", PKG + "DataSourceProperty", "-console", "-add", "ReportDB");
        assertEquals(255, r.code);
        assertTrue(r.out, r.out.contains("A data source with this name already exists."));

        // With the file deleted, removal fails, also with 255, and the message names the data
        // source.
        new File(TestEnv.conf(), "datasource.xml").delete();
        r = TestEnv.run(null, null, PKG + "DataSourceProperty", "-remove", "ReportDB");
        assertEquals(255, r.code);
        assertTrue(r.out, r.out.contains("Cannot remove the data source ReportDB: The data source file"));
    }

    @Test
    public void dialogShowsTheDataSourceAndOkSavesIt() throws Exception {
        // Skipped, not failed, on a machine without a display.
        Assume.assumeTrue("the dialog needs a display (Xvfb)", System.getenv("DISPLAY") != null);
        // Starts the driver program with the data source name and the new maximum, 42. The
        // expected lines show what the dialog loaded before OK was pressed.
        TestEnv.Result r = TestEnv.run(null, null, PKG + "DBConfigFrameDriver", "ReportDB", "42");
        assertEquals(r.out, 0, r.code);
        assertTrue(r.out, r.out.contains("user=perf\n"));
        assertTrue(r.out, r.out.contains("url=jdbc:derby://localhost:" + TestEnv.derbyPort() + "/ReportDB;create=true\n"));
        assertTrue(r.out, r.out.contains("driver=org.apache.derby.jdbc.ClientDriver\n"));
        // The stored maximum was 30 before the driver typed 42 and pressed OK.
        assertTrue(r.out, r.out.contains("max=30\n"));
        assertTrue(r.out, r.out.contains("derby driver for derby url=true"));
        assertTrue(r.out, r.out.contains("mysql driver for derby url=false"));
        // OK saved the typed maximum, while the untouched password stayed perf.
        assertEquals("42", DataSources.getInstance().getDataSource("ReportDB").getMaxActive());
        assertEquals("perf", DataSources.getInstance().getDataSource("ReportDB").getPassword());
        assertTrue(new File(TestEnv.conf(), "datasource.xml.old").exists());
    }

    @Test
    public void addingUnderATakenNameLetsTheNameBeChanged() throws Exception {
        Assume.assumeTrue("the dialog needs a display (Xvfb)", System.getenv("DISPLAY") != null);
        TestEnv.writeDataSources(TestEnv.derbySource("ReportDB", "localhost", 1527, true), TestEnv.derbySource("Sales", "localhost", 1527, false));
        // Opens the add dialog with a name that already exists. The name field stays editable, so
        // a different name can be typed instead of the add being refused outright.
        DBConfigFrame frame = new DBConfigFrame(new javax.swing.JFrame(), false, DBConfigHelper.Action.add.ordinal(), "Sales", null);
        java.lang.reflect.Field name = DBConfigFrame.class.getDeclaredField("DSNameInput");
        name.setAccessible(true);
        assertTrue(((javax.swing.JTextField) name.get(frame)).isEditable());
        // Disposes the frame so no window is left open after the test.
        frame.dispose();
    }

    @Test
    public void setDataSourceOverwritesReportDBAndWritesItsLog() throws Exception {
        File log = new File(TestEnv.conf(), "set.log");
        // Arguments in order: name, driver, URL, user, password, an empty value, and the log file
        // path.
        TestEnv.Result r = TestEnv.run(null, null, PKG + "SetDataSource", "ReportDB", "org.apache.derby.jdbc.ClientDriver",
                "jdbc:derby://db1:1600/ReportDB", "admin", "pw", "", log.getPath());
        assertEquals(r.out, 0, r.code);
        // The log holds exactly "Operation success", including the space before the newline.
        assertEquals("Operation success \n", FileUtils.readFileToString(log, StandardCharsets.UTF_8));
        DataSource ds = DataSources.getInstance().getDataSource("ReportDB");
        assertEquals("jdbc:derby://db1:1600/ReportDB", ds.getConnection());
        assertEquals("admin", ds.getUserName());
        assertEquals("pw", ds.getPassword());
        // The overwritten ReportDB still carries the default flag.
        assertTrue(ds.isDefaultDS());

        // A single argument is too few and makes the tool print its usage.
        r = TestEnv.run(null, null, PKG + "SetDataSource", "ReportDB");
        assertTrue(r.out.startsWith("Usage: SetDataSource"));
    }

    @Test
    public void derbyToolRunsAScriptAndSkipsWhatExists() throws Exception {
        File sql = new File(TestEnv.conf(), "tables.sql");
        File log = new File(TestEnv.conf(), "run.log");
        // A script with a comment line and two table definitions.
        FileUtils.writeStringToFile(sql, "-- tables\ncreate table DT_A (ID int primary key);\ncreate table DT_B (NAME varchar(10));\n",
                StandardCharsets.UTF_8);
        assertEquals(0, TestEnv.run(null, null, PKG + "DerbyTool", sql.getPath(), log.getPath()).code);
        // Running the script a second time hits tables that already exist. Those errors are logged
        // but skipped, so the exit code is still 0.
        assertEquals("already exists is skipped", 0, TestEnv.run(null, null, PKG + "DerbyTool", sql.getPath(), log.getPath()).code);
        assertTrue(FileUtils.readFileToString(log, StandardCharsets.UTF_8).contains("already exists"));
        // Looks up tables in schema PERF matching DT_%. Two successful next calls show both DT_A
        // and DT_B were created.
        try (Connection c = TestEnv.reportDB();
                ResultSet rs = c.getMetaData().getTables(null, "PERF", "DT_%", null)) {
            assertTrue(rs.next());
            assertTrue(rs.next());
        }

        FileUtils.writeStringToFile(sql, "insert into NO_SUCH_TABLE values (1);\n", StandardCharsets.UTF_8);
        // A failing statement other than "already exists" ends with exit code 2, and the log names
        // the table it failed on.
        assertEquals(2, TestEnv.run(null, null, PKG + "DerbyTool", sql.getPath(), log.getPath()).code);
        assertTrue(FileUtils.readFileToString(log, StandardCharsets.UTF_8).contains("NO_SUCH_TABLE"));
        // A script that cannot be found gives 99, and no arguments at all gives 1.
        assertEquals(99, TestEnv.run(null, null, PKG + "DerbyTool", sql.getPath() + ".missing", log.getPath()).code);
        assertEquals(1, TestEnv.run(null, null, PKG + "DerbyTool").code);
    }

    @Test
    public void embededDBConfigCheckExitCodes() throws Exception {
        // Exit codes of the embedded database check for the port passed as argument. With the data
        // source on this host and the same free port the code is 0; with another port it is 4;
        // with no argument it is 1.
        String host = InetAddress.getLocalHost().getHostName();
        int free = TestEnv.freePort();
        TestEnv.writeDataSources(TestEnv.derbySource("ReportDB", host, free, true));
        assertEquals(0, TestEnv.run(null, null, PKG + "EmbededDBConfigCheck", "" + free).code);
        assertEquals(4, TestEnv.run(null, null, PKG + "EmbededDBConfigCheck", "" + (free + 1)).code);
        assertEquals(1, TestEnv.run(null, null, PKG + "EmbededDBConfigCheck").code);

        // A host under the .invalid name never resolves and gives code 3.
        TestEnv.writeDataSources(TestEnv.derbySource("ReportDB", "db.example.invalid", free, true));
        assertEquals(3, TestEnv.run(null, null, PKG + "EmbededDBConfigCheck", "" + free).code);

        // Pointing at the port where the Derby server already listens gives code 7.
        int port = TestEnv.derbyPort();
        TestEnv.writeDataSources(TestEnv.derbySource("ReportDB", host, port, true));
        assertEquals(7, TestEnv.run(null, null, PKG + "EmbededDBConfigCheck", "" + port).code);

        // Without the data source file the check gives code 5 and leaves no new file behind.
        new File(TestEnv.conf(), "datasource.xml").delete();
        assertEquals(5, TestEnv.run(null, null, PKG + "EmbededDBConfigCheck", "" + port).code);
        assertFalse(new File(TestEnv.conf(), "datasource.xml").exists());
    }
}
