/*
 * Exercises VPKViolationHandler on an in-memory H2 database holding primary_keys and
 * sys_tables_to_partition plus a JOBS table with repeated keys. On the table path, the handler
 * finds rows in a time range by the table's purge field, counts and lists the repeated key values,
 * and deletes extra rows, leaving one per key. On the batch path, it compares rows about to be
 * inserted with rows already stored, removes matching rows from the caller's list and drops keys
 * repeated inside the batch. Further cases cover tables with no key, no purge field or no
 * partition entry, numeric keys, and license tables filtered by PLC_ID.
 */
package com.platform.perf.commons.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.platform.perf.commons.TestEnv;
import com.platform.perf.dataloader.configuration.SQLField;
import com.platform.perf.dataloader.configuration.SQLField.FieldType;

/** Primary-key cleanup on H2, standing in for Vertica, with the catalog tables its SQL reads. */
public class VPKViolationHandlerTest {
    /**
     * Opened afresh in setUp and closed in tearDown for each test.
     */
    private Connection conn;
    /**
     * Passed wherever a test reads no log text.
     */
    private final Logger log = new PseudoLogger();

    @Before
    public void setUp() throws Exception {
        // The nanoTime suffix gives each test its own in-memory database, so rows one test deletes
        // never affect another.
        conn = DriverManager.getConnection("jdbc:h2:mem:vpk" + System.nanoTime(), "perf", "");
        sql("create table primary_keys (table_name varchar(64), constraint_name varchar(64), column_name varchar(64), ordinal_position int, table_schema varchar(64))",
                "create table sys_tables_to_partition (table_name varchar(64), purge_field varchar(64), product_name varchar(64))",
                "create table JOBS (CLUSTER_NAME varchar(20), JOB_ID int, SUBMIT_TIME timestamp, STATUS varchar(10))",
                "insert into primary_keys values ('JOBS', 'C_PRIMARY', 'JOB_ID', 2, 'PERF'), ('JOBS', 'C_PRIMARY', 'CLUSTER_NAME', 1, 'PERF')",
                "insert into sys_tables_to_partition values ('JOBS', 'SUBMIT_TIME', 'LSF')",
                "insert into JOBS values ('-', 1, '2026-01-02 10:00:00', 'a'), ('-', 1, '2026-01-02 10:00:00', 'b'), ('-', 1, '2026-01-02 10:00:00', 'c'),"
                        + " ('-', 2, '2026-01-03 10:00:00', 'a'), ('-', 2, '2026-01-03 10:00:00', 'b'), ('-', 3, '2026-01-03 10:00:00', 'a'),"
                        + " ('-', 4, '2025-06-01 10:00:00', 'a'), ('-', 4, '2025-06-01 10:00:00', 'b')");
        // Setup statements run with autocommit on. The handler's work runs with it off.
        conn.setAutoCommit(false);
    }

    @After
    public void tearDown() throws Exception {
        conn.close();
    }

    /**
     * Runs the statements in order on one Statement, which is closed afterwards.
     */
    private void sql(String... statements) throws Exception {
        try (Statement st = conn.createStatement()) {
            for (String s : statements) {
                st.execute(s);
            }
        }
    }

    /**
     * The where text is pasted into the count query over JOBS.
     */
    private int count(String where) throws Exception {
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("select count(*) from JOBS where " + where)) {
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    public void cleanupLeavesOneRowPerDuplicatedKeyInTheRange() throws Exception {
        // The range selects rows by SUBMIT_TIME, the purge field that sys_tables_to_partition
        // gives for JOBS.
        VPKViolationHandler handler = new VPKViolationHandler("JOBS", conn, log, "2026-01-01 00:00:00", "2026-02-01 00:00:00", 100);
        assertTrue(handler.checkPKViolation(100));
        assertTrue(handler.isPKExist());
        // Counts the rows of keys that repeat in range: three for JOB_ID 1 plus two for 2 gives 5.
        // JOB_ID 3 is single and JOB_ID 4 is out of range.
        assertEquals(5, handler.getPKNum());
        // The order of the value list is not fixed by the test, so it is sorted before comparing.
        assertEquals(Arrays.asList("'-','1'", "'-','2'"), sorted(handler.getPkValueList()));

        TestEnv.InfoLogger infoLog = new TestEnv.InfoLogger();
        // A fresh handler with a logger that keeps its info lines, so the delete summary can be
        // read.
        handler = new VPKViolationHandler("JOBS", conn, infoLog, "2026-01-01 00:00:00", "2026-02-01 00:00:00", 100);
        assertTrue(handler.delPKFromDB(100));
        // Three rows go: two extra rows of key 1 and one of key 2. That is the 5 counted rows
        // minus one kept per key.
        assertEquals(Arrays.asList("Deleted 3 PK violation records in total."), infoLog.infos);
        assertEquals(1, count("JOB_ID = 1"));
        assertEquals(1, count("JOB_ID = 2"));
        assertEquals(1, count("JOB_ID = 3"));
        assertEquals("outside the range", 2, count("JOB_ID = 4"));
        assertFalse(tableExists("JOBS_PKTMP"));

        // A third run finds nothing left to delete but still reports success.
        handler = new VPKViolationHandler("JOBS", conn, log, "2026-01-01 00:00:00", "2026-02-01 00:00:00", 100);
        assertTrue(handler.delPKFromDB(100));
        assertFalse("nothing left to clean", handler.isPKExist());
    }

    /**
     * Copies the list before sorting so the handler's list stays as it was. sort(null) uses
     * String's natural order.
     */
    private static List<String> sorted(List<String> list) {
        List<String> copy = new ArrayList<String>(list);
        copy.sort(null);
        return copy;
    }

    /**
     * Looks the table up through JDBC metadata by exact name. H2 stores unquoted names in upper
     * case, so callers pass upper-case names.
     */
    private boolean tableExists(String name) throws Exception {
        try (ResultSet rs = conn.getMetaData().getTables(null, null, name, null)) {
            return rs.next();
        }
    }

    @Test
    public void tablesWithoutKeyOrPurgeFieldTakeTheirEarlyReturns() throws Exception {
        sql("create table NOKEY (A int)", "insert into sys_tables_to_partition values ('NOKEY', 'A', 'LSF')",
                "create table NOPURGE (A int)", "insert into sys_tables_to_partition values ('NOPURGE', '', 'LSF')");
        VPKViolationHandler noKey = new VPKViolationHandler("NOKEY", conn, log, "2026-01-01", "2026-02-01");
        // A table with no rows in primary_keys has nothing to check, so the check succeeds and
        // reports no key.
        assertTrue(noKey.checkPKViolation(0));
        assertFalse(noKey.isPKExist());
        VPKViolationHandler noPurge = new VPKViolationHandler("NOPURGE", conn, log, "2026-01-01", "2026-02-01");
        // NOPURGE counts as a date table, yet with an empty purge field both the check and the
        // delete return false.
        assertTrue(noPurge.isDateTable());
        assertFalse(noPurge.checkPKViolation(0));
        assertFalse(noPurge.delPKFromDB(0));
    }

    @Test
    public void aTableWithoutPartitionEntryIsCleanedAsAWhole() throws Exception {
        sql("create table PLAIN (ID int, V varchar(5))", "insert into primary_keys values ('PLAIN', 'C_PRIMARY', 'ID', 1, 'PERF')",
                "insert into PLAIN values (1, 'a'), (1, 'b'), (2, 'c')");
        // This constructor takes numbers instead of a date range. PLAIN has no
        // sys_tables_to_partition row, so the whole table is cleaned: key 1's two rows become one,
        // leaving 2 rows.
        VPKViolationHandler handler = new VPKViolationHandler("PLAIN", conn, log, 7, 100);
        assertTrue(handler.delPKFromDB(100));
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("select count(*) from PLAIN")) {
            rs.next();
            assertEquals(2, rs.getInt(1));
        }
    }

    @Test
    public void numericKeysMatchWithTheColumnScale() throws Exception {
        // AMOUNT has scale 2, so the table holds 3.10 while the batch holds the double 3.1. The
        // key must still match.
        sql("create table AMOUNTS (CLUSTER_NAME varchar(20), AMOUNT numeric(10,2), DT varchar(10))",
                "insert into primary_keys values ('AMOUNTS', 'C_PRIMARY', 'CLUSTER_NAME', 1, 'PERF'), ('AMOUNTS', 'C_PRIMARY', 'AMOUNT', 2, 'PERF')",
                "insert into sys_tables_to_partition values ('AMOUNTS', 'DT', 'LSF')", "insert into AMOUNTS values ('-', 3.10, '2026-01-01')");
        List<Object[]> rows = batch(new Object[] { "-", 3.1, "2026-01-01" }, new Object[] { "-", 4.25, "2026-01-01" });
        VPKViolationHandler handler = new VPKViolationHandler("AMOUNTS", conn, log,
                fields("cluster", "CLUSTER_NAME", FieldType.STRING, "amount", "AMOUNT", FieldType.STRING, "dt", "DT", FieldType.STRING), rows);
        assertTrue(handler.checkPKViolationForBatchInsert());
        // Only the 3.1 row matches a stored row. It is returned and removed from the list, which
        // leaves the 4.25 row first.
        assertEquals(1, handler.delPKFromBatchNew(rows).size());
        assertEquals(4.25, rows.get(0)[1]);
    }

    /**
     * Takes triples of field name, column name and FieldType. LinkedHashMap keeps them in the
     * order given, which the tests match to the positions of values in each row array.
     */
    private static LinkedHashMap<String, SQLField> fields(Object... nameColumnType) {
        LinkedHashMap<String, SQLField> fields = new LinkedHashMap<String, SQLField>();
        for (int i = 0; i < nameColumnType.length; i += 3) {
            fields.put((String) nameColumnType[i], new SQLField((String) nameColumnType[i + 1], (FieldType) nameColumnType[i + 2]));
        }
        return fields;
    }

    /**
     * Wrapped in an ArrayList because the handler removes rows from the list, and Arrays.asList
     * alone has a fixed size.
     */
    private static List<Object[]> batch(Object[]... rows) {
        return new ArrayList<Object[]>(Arrays.asList(rows));
    }

    @Test
    public void batchChecksDropTheRowsWhoseKeyIsInTheTable() throws Exception {
        LinkedHashMap<String, SQLField> fields = fields("cluster", "CLUSTER_NAME", FieldType.STRING, "job", "JOB_ID", FieldType.STRING,
                "time", "SUBMIT_TIME", FieldType.TIMESTAMP, "status", "STATUS", FieldType.STRING);
        // All three rows fall on one day. known's key (-,3) is already stored, while fresh and
        // twice share the new key (-,9).
        Timestamp t = Timestamp.valueOf("2026-01-03 10:00:00");
        Object[] known = { "-", 3, t, "x" };
        Object[] fresh = { "-", 9, t, "y" };
        Object[] twice = { "-", 9, t, "z" };
        List<Object[]> rows = batch(known, fresh, twice);

        VPKViolationHandler handler = new VPKViolationHandler("JOBS", conn, log, fields, rows);
        assertTrue(handler.checkPKViolationForBatchInsert());
        // The check reads stored rows on the batch's day: (-,2) twice and (-,3) once gives 3.
        assertEquals("rows of the batch's day in the table", 3, handler.getPKNum());
        assertEquals("a key found once is not a violation for delPKFromBatch", 0, handler.delPKFromBatch(rows).size());
        // delPKFromBatchNew returns the known row and removes it from the list, leaving fresh and
        // twice.
        assertEquals(Arrays.asList((Object) known), handler.delPKFromBatchNew(rows));
        assertEquals(2, rows.size());
        // The first call used up what checkPKViolationForBatchInsert found, so a second call
        // returns null.
        assertNull("the check is used up", handler.delPKFromBatchNew(rows));
        // Of the two rows sharing key (-,9), the earlier one is returned and removed and the later
        // one stays.
        assertEquals(Arrays.asList((Object) fresh), handler.delInnerPKFromBatch(rows));
        assertEquals(Arrays.asList((Object) twice), rows);
    }

    @Test
    public void licenseTablesAreCheckedByPlcId() throws Exception {
        // PLC_ID is part of the key, and the table's product in sys_tables_to_partition is
        // LICENSE.
        sql("create table LIC_USAGE (PLC_ID varchar(10), FEATURE varchar(20), DT varchar(10))",
                "insert into primary_keys values ('LIC_USAGE', 'C_PRIMARY', 'PLC_ID', 1, 'PERF'), ('LIC_USAGE', 'C_PRIMARY', 'FEATURE', 2, 'PERF')",
                "insert into sys_tables_to_partition values ('LIC_USAGE', 'DT', 'LICENSE')",
                "insert into LIC_USAGE values ('-', 'f1', '2026-01-01'), ('other', 'f2', '2026-01-01')");
        LinkedHashMap<String, SQLField> fields = fields("PLC_ID", "PLC_ID", FieldType.STRING, "feature", "FEATURE", FieldType.STRING,
                "dt", "DT", FieldType.STRING);
        List<Object[]> rows = batch(new Object[] { "-", "f1", "2026-01-01" }, new Object[] { "-", "f2", "2026-01-01" });
        VPKViolationHandler handler = new VPKViolationHandler("LIC_USAGE", conn, log, fields, rows);
        assertTrue(handler.checkPKViolationForBatchInsert());
        // Of the two stored rows, only the one whose PLC_ID equals the batch's "-" is read, so the
        // row of 'other' is not counted.
        assertEquals("only this PLC's rows", 1, handler.getPKNum());
        // f1 matches a stored row and is taken out of the batch, while f2 stays.
        assertEquals("f1", handler.delPKFromBatchNew(rows).get(0)[1]);
        assertEquals("f2", rows.get(0)[1]);
    }

    @Test
    public void flexnetEventsAreCheckedPerServerAndVendor() throws Exception {
        // The key is server, vendor and event time; PLC_ID is not part of it. One vendor name
        // holds a dollar sign, which must still match literally.
        sql("create table FLEXNET_LICENSE_EVENTS (PLC_ID varchar(10), LIC_SERVER_NAME varchar(20), LIC_VENDOR_NAME varchar(20), EVENT_TIME timestamp)",
                "insert into primary_keys values ('FLEXNET_LICENSE_EVENTS', 'C_PRIMARY', 'LIC_SERVER_NAME', 1, 'PERF'),"
                        + " ('FLEXNET_LICENSE_EVENTS', 'C_PRIMARY', 'LIC_VENDOR_NAME', 2, 'PERF'), ('FLEXNET_LICENSE_EVENTS', 'C_PRIMARY', 'EVENT_TIME', 3, 'PERF')",
                "insert into sys_tables_to_partition values ('FLEXNET_LICENSE_EVENTS', 'EVENT_TIME', 'LICENSE')",
                "insert into FLEXNET_LICENSE_EVENTS values ('-', 's1', 'v$1', '2026-01-01 01:00:00'), ('-', 's2', 'v2', '2026-01-01 05:00:00'),"
                        + " ('-', 's2', 'v2', '2026-01-02 05:00:00')");
        LinkedHashMap<String, SQLField> fields = fields("PLC_ID", "PLC_ID", FieldType.STRING, "server", "LIC_SERVER_NAME", FieldType.STRING,
                "vendor", "LIC_VENDOR_NAME", FieldType.STRING, "time", "EVENT_TIME", FieldType.TIMESTAMP);
        Object[] s1 = { "-", "s1", "v$1", Timestamp.valueOf("2026-01-01 01:00:00") };
        Object[] s2 = { "-", "s2", "v2", Timestamp.valueOf("2026-01-01 05:00:00") };
        Object[] s2new = { "-", "s2", "v2", Timestamp.valueOf("2026-01-01 06:00:00") };
        List<Object[]> rows = batch(s1, s2, s2new);
        VPKViolationHandler handler = new VPKViolationHandler("FLEXNET_LICENSE_EVENTS", conn, log, fields, rows);
        assertTrue(handler.checkPKViolationForBatchInsert());
        // s1's stored row and s2's first stored row fall in range, giving 2.
        assertEquals("s2's event of the next day is outside its range", 2, handler.getPKNum());
        // s1 and s2 match stored rows exactly and are removed. s2new has a new event time, so it
        // stays.
        assertEquals(2, handler.delPKFromBatchNew(rows).size());
        assertEquals(Arrays.asList((Object) s2new), rows);
    }
}
