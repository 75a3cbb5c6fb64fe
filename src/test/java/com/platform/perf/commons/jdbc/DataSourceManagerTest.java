/*
 * Checks that DataSourceManager, once configureByDir has read the configuration directory TestEnv
 * prepares, exposes named configs, a default source with its type, and a pooled DataSource per
 * entry. Each case starts from the configuration TestEnv.resetConf writes. Cases that need other
 * entries rewrite the data sources file with TestEnv.writeDataSources, and must do so before
 * configureByDir reads it.
 */
package com.platform.perf.commons.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.apache.commons.dbcp.BasicDataSource;
import org.junit.Before;
import org.junit.Test;

import com.platform.perf.commons.TestEnv;

public class DataSourceManagerTest {
    @Before
    public void setUp() throws Exception {
        // Restoring the configuration here keeps data sources files written by earlier cases from
        // carrying over.
        TestEnv.resetConf();
    }

    @Test
    public void configuresTheSampleConf() throws Exception {
        // In the sample configuration ReportDB is the default, and its type is expected both as
        // the DataSourceType value and as its name string.
        DataSourceManager manager = new DataSourceManager().configureByDir(TestEnv.conf().getPath());
        assertEquals("ReportDB", manager.getDefaultDataSourceName());
        assertNotNull(manager.getDefaultDataSource());
        assertEquals(DataSourceType.DERBY, manager.getDefaultDataSourceType());
        assertEquals("DERBY", manager.getDefaultDBType());
        DataSourceConfig config = manager.getDataSourceConfig("ReportDB");
        assertEquals("perf", config.getUsername());
        assertEquals("perf", config.getPassword());
        assertEquals("jdbc:derby://localhost:1527/ReportDB;create=true", config.getUrl());
    }

    @Test
    public void aPropertyOfTheDataSourceWinsOverTheTypeDefault() throws Exception {
        TestEnv.writeDataSources(
                TestEnv.derbySource("Own", "localhost", 1527, true).replace("/>", "><Properties><Property><Name>validationQuery</Name>"
                        + "<Value>SELECT 1 FROM SYSIBM.SYSDUMMY1</Value></Property></Properties></ds:DataSource>"),
                TestEnv.derbySource("Plain", "localhost", 1527, false));
        DataSourceManager manager = new DataSourceManager().configureByDir(TestEnv.conf().getPath());
        // The cast relies on the manager building commons-dbcp BasicDataSource pools, whose
        // validation query can then be read back.
        assertEquals("SELECT 1 FROM SYSIBM.SYSDUMMY1", ((BasicDataSource) manager.getDataSource("Own")).getValidationQuery());
        assertEquals("VALUES 1", ((BasicDataSource) manager.getDataSource("Plain")).getValidationQuery());
    }

    @Test
    public void aDriverOfNoKnownTypeStillGetsItsPool() throws Exception {
        TestEnv.writeDataSources(TestEnv.derbySource("ReportDB", "localhost", 1527, true),
                TestEnv.derbySource("Other", "localhost", 1527, false).replace("org.apache.derby.jdbc.ClientDriver", "org.h2.Driver"));
        DataSourceManager manager = new DataSourceManager().configureByDir(TestEnv.conf().getPath());
        assertNotNull(manager.getDataSource("Other"));
        assertNull(manager.getDataSourceType("Other"));
    }

    @Test(expected = org.dom4j.DocumentException.class)
    public void refusesAFileThatBreaksTheSchema() throws Exception {
        // Unlike the entries esSource builds, this element has no UserName or Password attribute,
        // and configureByDir is expected to fail with dom4j's DocumentException rather than skip
        // it.
        TestEnv.writeDataSources("<ds:DataSource Name=\"A\" Driver=\"org.apache.derby.jdbc.ClientDriver\" Connection=\"c\" Default=\"true\"/>");
        new DataSourceManager().configureByDir(TestEnv.conf().getPath());
    }
}
