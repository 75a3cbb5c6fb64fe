/*
 * Drives the data source console tool through scripted answers for add, edit and remove, then
 * reads back what was saved through DataSources. Before each test, TestEnv.useDerby prepares the
 * environment. The console helper feeds one answer per prompt through System.in and captures
 * System.out. It then restores both streams and drops the DataSources instance, so the assertions
 * see a freshly obtained one.
 */
package com.platform.perf.commons.datasourcetools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.Before;
import org.junit.Test;

import com.platform.perf.commons.TestEnv;
import com.platform.perf.commons.datasourcetools.jdbc.DataSource;
import com.platform.perf.commons.datasourcetools.jdbc.DataSources;

public class DBConfigConsoleTest {
    private static final String DERBY = "org.apache.derby.jdbc.ClientDriver";

    @Before
    public void setUp() throws Exception {
        TestEnv.useDerby();
    }

    /**
     * Runs one console session and returns everything it printed. The answers are joined with
     * newlines and a final newline is added, so the last answer also ends a line and the console
     * never waits on an open one.
     */
    private String console(DBConfigHelper.Action action, String name, String... lines) throws Exception {
        InputStream in = System.in;
        PrintStream out = System.out;
        // Collects the console output so the tests can search it as one string.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setIn(new ByteArrayInputStream((String.join("\n", lines) + "\n").getBytes()));
        // Autoflush is on so every println reaches the buffer before buffer.toString is read.
        System.setOut(new PrintStream(buffer, true));
        try {
            new DBConfigConsole(action, name, null).execute();
        } finally {
            // Restored in finally, so a failing execute cannot leave System.in and System.out
            // pointing at the test buffers for later tests.
            System.setIn(in);
            System.setOut(out);
        }
        // Drops the DataSources instance so each getInstance call in the assertions builds a new
        // one, not the one the console used.
        DataSources.removeInstance();
        return buffer.toString();
    }

    @Test
    public void addTestsAndSavesANewDataSource() throws Exception {
        String url = "jdbc:derby://localhost:" + TestEnv.derbyPort() + "/Sales;create=true";
        // The answers "0" and "10001" fall outside the allowed maximum and are asked again before
        // "20" is taken. The remaining answers are replies to the prompts that follow.
        String out = console(DBConfigHelper.Action.add, "Sales", "sa", "secret", "2", DERBY, url, "0", "10001", "20", "1", "2");

        assertTrue(out, out.contains("The connection test succeeded."));
        assertTrue(out, out.contains("The data source is saved."));
        // Splitting with limit -1 keeps empty trailing pieces, so pieces minus one is the count of
        // occurrences: two refusals, for "0" and "10001", give three pieces and a count of 2.
        assertEquals("out-of-range maximums are asked again", 2, out.split("between 1 and 10000", -1).length - 1);
        DataSource ds = DataSources.getInstance().getDataSource("Sales");
        assertEquals("sa", ds.getUserName());
        assertEquals("secret", ds.getPassword());
        assertEquals(DERBY, ds.getDriver());
        assertEquals(url, ds.getConnection());
        assertEquals("20", ds.getMaxActive());
        // Saving leaves the previous file beside the new one as datasource.xml.old.
        assertTrue(new File(TestEnv.conf(), "datasource.xml.old").exists());
    }

    @Test
    public void editKeepsWhatIsNotTypedAndChangesTheRest() throws Exception {
        // Empty answers keep the current values: user and password, and the URL after the driver.
        // "7" replaces the maximum.
        String out = console(DBConfigHelper.Action.edit, "ReportDB", "", "", "2", DERBY, "", "7", "2");

        // The current value is shown in brackets as the default, here the stored user perf.
        assertTrue(out, out.contains("User ID: [perf]"));
        assertTrue(out, out.contains("The data source is saved."));
        DataSource ds = DataSources.getInstance().getDataSource("ReportDB");
        // The empty password answer kept the stored value perf.
        assertEquals("perf", ds.getPassword());
        assertEquals("7", ds.getMaxActive());
        // The empty URL answer kept the stored Derby URL.
        assertTrue(ds.getConnection().startsWith("jdbc:derby://localhost:"));
    }

    @Test
    public void removeTakesTheDataSourceOut() throws Exception {
        // Two data sources are written first, so removing Sales still leaves ReportDB in the file.
        TestEnv.writeDataSources(TestEnv.derbySource("ReportDB", "localhost", 1527, true), TestEnv.derbySource("Sales", "localhost", 1527, false));
        String out = console(DBConfigHelper.Action.remove, "Sales");
        assertTrue(out, out.contains("The data source is saved."));
        assertNull(DataSources.getInstance().getDataSource("Sales"));
    }

    @Test
    public void failedTestAndCancelSaveNothing() throws Exception {
        // The URL uses a port where nothing listens, so the connection test fails. The empty
        // answer that follows is refused as invalid input, and the later answers end in a cancel.
        String out = console(DBConfigHelper.Action.add, "Gone", "u", "p", "2", DERBY,
                "jdbc:derby://localhost:" + TestEnv.freePort() + "/Gone", "", "1", "9", "4");

        assertTrue(out, out.contains("The connection test failed"));
        assertTrue(out, out.contains("Invalid input."));
        assertTrue(out, out.contains("Canceled"));
        assertNull(DataSources.getInstance().getDataSource("Gone"));
        // A canceled session writes nothing, so no backup file is made either.
        assertFalse(new File(TestEnv.conf(), "datasource.xml.old").exists());
    }
}
