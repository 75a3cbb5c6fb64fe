/*
 * Exercises the PerfDataSourceUtil singleton against the Derby server and configuration that
 * TestEnv.useDerby sets up before each case. It covers connections, pool status, type lookup, the
 * availability check and the values PerfParameters reads back. Later cases rewrite the data
 * sources file after setUp and expect getInstance to reflect the new file, not the one read first.
 */
package com.platform.perf.commons.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;

import org.junit.Before;
import org.junit.Test;

import com.platform.perf.commons.TestEnv;

public class PerfDataSourceUtilTest {
    @Before
    public void setUp() throws Exception {
        TestEnv.useDerby();
    }

    @Test
    public void connectionsOfTheDefaultAndOfANamedDataSource() throws Exception {
        PerfDataSourceUtil util = PerfDataSourceUtil.getInstance();
        try (Connection c = util.getConnection()) {
            // Compared in upper case so the check holds whatever case the metadata reports the
            // name in; the default connection is expected to use read-committed isolation.
            assertEquals("PERF", c.getMetaData().getUserName().toUpperCase());
            assertEquals(Connection.TRANSACTION_READ_COMMITTED, c.getTransactionIsolation());
        }
        try (Connection c = util.getConnection("ReportDB", false)) {
            assertFalse(c.getAutoCommit());
        }
        // An unknown name gives null rather than an exception, while getStatus answers an unknown
        // name with a message string.
        assertNull(util.getConnection("NoSuchSource"));
        assertTrue(util.getStatus("ReportDB").contains("maxActive=30"));
        assertEquals("The specified dataSourceName(x) doesn't find.", util.getStatus("x"));
        assertEquals(DataSourceType.DERBY, util.getDataSourceType("ReportDB"));
        // With null the check is expected to test the default source, which is reachable here; the
        // last case points it at a port with no server.
        assertTrue(PerfDataSourceUtil.checkDbAvail(null));

        PerfParameters params = new PerfParameters();
        assertEquals("perf", params.getUsername("ReportDB"));
        assertEquals("perf", params.getPassWord("ReportDB"));
        assertEquals("org.apache.derby.jdbc.ClientDriver", params.getDriver("ReportDB"));
        assertTrue(params.getUrl("ReportDB").startsWith("jdbc:derby://localhost:"));
    }

    @Test
    public void defaultIsTrueInAnyCaseOnly() throws Exception {
        int port = TestEnv.derbyPort();
        // Only the Default attribute changes: "yes" must not count as true and "TRUE" must, so B
        // becomes the default and A does not.
        TestEnv.writeDataSources(TestEnv.derbySource("A", "localhost", port, false).replace("\"false\"", "\"yes\""),
                TestEnv.derbySource("B", "localhost", port, false).replace("\"false\"", "\"TRUE\""));
        DataSourceManager manager = PerfDataSourceUtil.getInstance().getDataSourceManager();
        assertEquals("B", manager.getDefaultDataSourceName());
        assertFalse(manager.getDataSourceConfig("A").isDef());
    }

    @Test
    public void withNoServerTheDatabaseIsNotAvailable() throws Exception {
        // TestEnv.freePort gives a port nothing listens on, so the default source cannot connect.
        TestEnv.writeDataSources(TestEnv.derbySource("ReportDB", "localhost", TestEnv.freePort(), true));
        assertFalse(PerfDataSourceUtil.checkDbAvail(null));
    }
}
