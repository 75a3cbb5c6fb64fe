/*
 * Checks how VerticaBackupServerHandler builds the backup node list and how DataSourceManager
 * hands it to a Vertica pool. getNodeList reads nodelist.vertica when it exists. Otherwise it
 * queries the nodes table and writes what it found to that file, so the next call takes the file.
 * Each test starts and ends with the node file deleted.
 */
package com.platform.perf.commons.datasourcetools;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Properties;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.platform.perf.commons.TestEnv;
import com.platform.perf.commons.jdbc.DataSourceManager;
import com.platform.perf.commons.util.PseudoLogger;

/** The Vertica nodes come from nodelist.vertica, else from the nodes table (H2 standing in for Vertica). */
public class VerticaBackupServerHandlerTest {
    /**
     * The node list file lives in the test configuration directory.
     */
    private final File nodeList = new File(TestEnv.conf(), VerticaBackupServerHandler.NODE_LIST_FILE);
    private final String datasource = new File(TestEnv.conf(), "datasource.xml").getPath();

    @Before
    public void setUp() throws Exception {
        // Restores the test configuration and removes any node file left from another test.
        TestEnv.resetConf();
        nodeList.delete();
    }

    @After
    public void tearDown() {
        nodeList.delete();
    }

    @Test
    public void nodesFromTheTableAreKeptInTheFile() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database after its last connection closes, so
        // getNodeList can open the same database later.
        String url = "jdbc:h2:mem:vertica;DB_CLOSE_DELAY=-1";
        try (Connection c = DriverManager.getConnection(url, "dbadmin", ""); Statement st = c.createStatement()) {
            st.execute("create table nodes (node_name varchar(20), node_state varchar(10), node_address varchar(20), export_address varchar(20))");
            st.execute("insert into nodes values ('n1', 'UP', '10.0.0.1', 'h1'), ('n2', 'UP', '10.0.0.2', 'h2')");
        }
        PseudoLogger log = new PseudoLogger();
        // The export_address column is what is returned, and the same names are written to the
        // file one per line.
        assertEquals(Arrays.asList("h1", "h2"), VerticaBackupServerHandler.getNodeList(log, datasource, "dbadmin", "", "org.h2.Driver", url));
        assertEquals("h1\nh2\n", FileUtils.readFileToString(nodeList, StandardCharsets.UTF_8));

        // Once the file exists it wins over the table, and empty or blank lines are skipped.
        FileUtils.writeStringToFile(nodeList, "h3\n\n  \nh4\n", StandardCharsets.UTF_8);
        assertEquals(Arrays.asList("h3", "h4"), VerticaBackupServerHandler.getNodeList(log, datasource, "dbadmin", "", "org.h2.Driver", url));
        // The names are joined with commas and no spaces.
        assertEquals("h3,h4", VerticaBackupServerHandler.getBackupServerString(Arrays.asList("h3", "h4")).toString());

        nodeList.delete();
        // With no file and an empty database without a nodes table, the list comes back empty.
        assertEquals(0, VerticaBackupServerHandler.getNodeList(log, datasource, "u", "p", "org.h2.Driver", "jdbc:h2:mem:empty").size());
    }

    @Test
    public void dataSourceManagerGivesAVerticaPoolItsBackupNodes() throws Exception {
        // A default data source with a Vertica driver and URL, with credentials in TestEnv's
        // encrypted form.
        TestEnv.writeDataSources("<ds:DataSource Name=\"ReportDB\" Driver=\"com.vertica.jdbc.Driver\" Connection=\"jdbc:vertica://v1:5433/perf\""
                + " UserName=\"" + TestEnv.PERF_CIPHER + "\" Password=\"" + TestEnv.PERF_CIPHER + "\" Default=\"true\"/>");
        FileUtils.writeStringToFile(nodeList, "v2\nv3\n", StandardCharsets.UTF_8);
        DataSourceManager manager = new DataSourceManager().configureByDir(TestEnv.conf().getPath());
        // connectionProperties is private in BasicDataSource, so it is read by reflection.
        Field props = BasicDataSource.class.getDeclaredField("connectionProperties");
        props.setAccessible(true);
        // The pool receives the node file's names, comma-joined, as BackupServerNode.
        assertEquals("v2,v3", ((Properties) props.get(manager.getDefaultDataSource())).getProperty("BackupServerNode"));
        assertEquals("VERTICA", manager.getDefaultDBType());
    }
}
