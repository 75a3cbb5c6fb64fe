/*
 * Finds rows whose primary-key values repeat, either inside a database table or between an
 * incoming batch and rows already stored, and removes the extras. Each constructor reads the
 * table's purge column from sys_tables_to_partition and turns it into a SQL date condition,
 * checkDuration, built from a day count, a start/end pair, or the smallest and largest date in the
 * batch. A check method then loads the key columns into keyList, runs a query, records column
 * types through initKeyInfo and fills pkCounter with key strings. delPKFromDB rewrites the table
 * so one row per repeated key is left. The batch methods build the same key strings for batch rows
 * with getRecordKeyValue and move matching rows out of the batch. A check must finish before any
 * batch method runs, because the batch methods read keyList and pkCounter.
 */
package com.platform.perf.commons.util;

import com.platform.perf.commons.util.clusterinfo.ClusterInfoManager;
import com.platform.perf.dataloader.Helper;
import com.platform.perf.dataloader.ReaderException;
import com.platform.perf.dataloader.configuration.SQLField;
import com.platform.perf.dataloader.register.PLCRegister;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class VPKViolationHandler {
    private String tableName = null;
    /**
     * Key column name to a map of per-column facts. Insertion order follows ordinal_position. The
     * inner map holds "ColumnType" and "Scale", plus "FieldIdx" on handlers built for a batch.
     */
    private LinkedHashMap<String, HashMap<String, Object>> keyList = null;
    /**
     * Key column names joined by commas. The same text is used in SELECT, GROUP BY, PARTITION BY
     * and IN lists, so the column order stays the same in every generated statement.
     */
    private String PKColumnsStr = "";
    /**
     * Filled only by checkPKViolation, one key string per repeated key group.
     */
    private ArrayList<String> keyValueList = null;
    /**
     * Key string to a row count. After checkPKViolation the count is the group size, which is at
     * least 2. After checkPKViolationForBatchInsert every value is 1.
     */
    private HashMap<String, Integer> pkCounter = null;
    private int totalPKNum = 0;
    private int MAX_NUM_PER_PKCLEAN = 1000;
    private Connection conn = null;
    private Logger logger = null;
    private MessageUtil msgUtil = Helper.getInstance().getMessageUtil();
    /**
     * Raw SQL condition text appended after WHERE or AND. For FLEXNET_LICENSE_EVENTS it is instead
     * a list of conditions, each starting with "$$".
     */
    private String checkDuration = null;
    /**
     * One format for timestamps in SQL literals and in key strings, so values read from the
     * database and values from a batch compare equal as text.
     */
    private SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    private String FIELD_SPLIT = ",";
    /**
     * True only for the batch constructor. initKeyInfo fills FieldIdx only when this is set.
     */
    private boolean isBatchInsertCheck = false;
    private LinkedHashMap<String, SQLField> fields = null;
    /**
     * Set to true when sys_tables_to_partition has any row for the table, even if its purge_field
     * is blank. A blank purge_field then makes the check methods skip the check.
     */
    private boolean isDateTable = false;
    private final int MAX_NUM_PER_INSERT = 10000;
    private String appName = null;
    private String plc_id = null;

    /**
     * Builds a rolling window over the last duration days. For purge column DT and duration 7,
     * checkDuration becomes "DT >= current_date() - 7".
     */
    public VPKViolationHandler(String tableName, Connection conn, Logger logger,
            int duration, int maxDeleteNum) throws SQLException {
        this.tableName = tableName;
        this.conn = conn;
        this.logger = logger;
        this.isBatchInsertCheck = false;
        this.MAX_NUM_PER_PKCLEAN = maxDeleteNum;

        // getDtColumnName reads conn and logger and sets isDateTable, so it has to run after those
        // fields are assigned.
        String dtColName = getDtColumnName();
        if (dtColName != null)
            checkDuration = dtColName + " >= current_date() - " + duration;
        else
            checkDuration = null;
    }

    public VPKViolationHandler(String tableName, Connection conn, Logger logger,
            String startTime,String endTime, int maxDeleteNum) throws SQLException {
        this.tableName = tableName;
        this.conn = conn;
        this.logger = logger;
        this.isBatchInsertCheck = false;
        this.MAX_NUM_PER_PKCLEAN = maxDeleteNum;

        String dtColName = getDtColumnName();
        // Half-open range: start S and end E give "DT >= 'S' and DT < 'E'", so rows at exactly E
        // are left out. Quotes in the inputs are doubled by escapeLiteral.
        if (dtColName != null)
            checkDuration = dtColName + " >= '" + escapeLiteral(startTime)
                    + "' and " + dtColName + " < '" + escapeLiteral(endTime) + "'";
        else
            checkDuration = null;
    }

    /**
     * Same window as the previous constructor, but MAX_NUM_PER_PKCLEAN keeps its default of 1000.
     */
    public VPKViolationHandler(String tableName, Connection conn, Logger logger,
            String startTime,String endTime) throws SQLException {
        this.tableName = tableName;
        this.conn = conn;
        this.logger = logger;
        this.isBatchInsertCheck = false;

        String dtColName = getDtColumnName();
        if (dtColName != null)
            checkDuration = dtColName + " >= '" + escapeLiteral(startTime)
                    + "' and " + dtColName + " < '" + escapeLiteral(endTime) + "'";
        else
            checkDuration = null;
    }

    /**
     * Batch constructor. Each Object[] in batchData is read by position, and the position of a
     * field is its place in the iteration order of fields. The two must line up.
     */
    public VPKViolationHandler(String tableName, Connection conn, Logger logger,
            LinkedHashMap<String, SQLField> fields, List<Object[]> batchData) throws SQLException {
        this.tableName = tableName;
        this.conn = conn;
        this.logger = logger;
        this.isBatchInsertCheck = true;
        this.fields = fields;

        String dtColName = getDtColumnName();
        if (dtColName != null){
            // For this table the condition is split per server/vendor pair. The other tables get
            // one min/max range over the whole batch.
            if(tableName.equalsIgnoreCase("FLEXNET_LICENSE_EVENTS")){
                checkDuration = getDataDurationForFNM(dtColName, batchData);
            }else{
                checkDuration = getDataDuration(dtColName, batchData);
            }
        }
        else
            checkDuration = null;
        
        // APP_NAME is taken from the first batch row only, and combinePKCheckSQLForBatchInsert
        // uses it to narrow the query.
        this.appName = getAppName(batchData);
    }

    /**
     * Rebuilds keyList on every check, so facts left by an earlier run are dropped. Only the
     * C_PRIMARY constraint in the current user's schema is read.
     */
    private void initKeyList() throws SQLException {
        keyList = new LinkedHashMap();
        Statement stat = conn.createStatement();
        ResultSet rs = null;
        String sql = "select column_name from primary_keys where "
                + "table_name = '" + escapeLiteral(tableName) + "' and "
                + "constraint_name = 'C_PRIMARY' and "
                + "table_schema = USER() order by ordinal_position";

        // ORDER BY ordinal_position matters: initKeyInfo matches the i-th key in keyList to the
        // i-th column of the check query's metadata.
        rs = stat.executeQuery(sql);
        String colName = null;
        while (rs.next()) {
            colName = rs.getString("column_name");
            keyList.put(colName, new HashMap());
        }
        rs.close();
        stat.close();

        PKColumnsStr = "";
        for (String key : keyList.keySet())
            PKColumnsStr += key + FIELD_SPLIT;

        // Strips the trailing comma. Keys A and B give "A,B," and then "A,B". With no keys the
        // string stays "" and the callers stop on keyList.size() == 0.
        PKColumnsStr = ((PKColumnsStr.indexOf(FIELD_SPLIT) > -1)
                ? PKColumnsStr.substring(0, PKColumnsStr.lastIndexOf(FIELD_SPLIT))
                : PKColumnsStr);
    }

    /**
     * Returns the purge column from the first row found, or null when there is no row, the value
     * is null, or it is only whitespace.
     */
    private String getDtColumnName() throws SQLException {

        String sql = "select distinct purge_field from sys_tables_to_partition where table_name = "
                + "'" + escapeLiteral(tableName) + "'";
        String dtColName = null;
        Statement stat = null;
        try {
            stat = conn.createStatement();
            ResultSet rs = stat.executeQuery(sql);
            if (rs.next()) {
                this.isDateTable = true;
                dtColName = rs.getString("purge_field");
            }
        } catch (SQLException e) {
            logger.error("Failed to get purge_field of " + "table " + tableName
                    + " from database. ");
            throw e;
        } finally {
            closeStatement(stat);
        }
        // Warns only when a row existed but its purge_field was blank. A table with no row at all
        // is not a date table and gets no warning.
        if (dtColName == null || dtColName.trim().equals("")) {
            if (isDateTable)
                logger.warn("No PK check duration can be got as no "
                        + "purge_field is defined for table " + tableName
                        + " in sys_tables_to_partition table.");

            return null;
        } else
            return dtColName;
    }

    /**
     * Counts rows per repeated key inside the window. Returns false only when a date table has no
     * usable window. It returns true otherwise, including when the table has no primary key or
     * nothing repeats.
     */
    public boolean checkPKViolation(int maxKeysToDelete) throws SQLException {
        // pk check must be done per certain days
        if (isDateTable
                && (checkDuration == null || checkDuration.trim().equals(""))) {
            if (isBatchInsertCheck)
                logger.warn("Skip the PK violation checking"
                        + " for current batch due to invalid check duration.");
            else
                logger.warn("Skip the PK violation checking"
                        + " for " + tableName + " table due to invalid check"
                        + " duration.");

            return false;
        }

        initKeyList();

        if (keyList.size() == 0)
            // no key defined for this table
            return true;

        // maxKeysToDelete caps the number of key groups returned, not the number of rows.
        String sql = combinePKCheckSQL(maxKeysToDelete);
        if (logger.isDebugEnabled())
            logger.debug("Sql statement used for PK checking is: " + sql);

        logger.debug("Start checking PK violation.");
        Statement stat = conn.createStatement();
        ResultSet rs = null;
        rs = stat.executeQuery(sql);

        // The query lists the key columns first in keyList order, so column i of the metadata
        // belongs to the i-th key.
        this.initKeyInfo(rs.getMetaData());

        if (logger.isDebugEnabled())
            logger.debug("Finish checking PK violation.");

        // Results from any earlier check are thrown away before the new ones are read.
        keyValueList = new ArrayList();
        pkCounter = new HashMap();
        totalPKNum = 0;

        String rec = null;
        int cnt = 0;
        while (rs.next()) {
            rec = "";
            int idx = 0;
            for (String key : keyList.keySet()) {
                if (idx > 0)
                    rec += FIELD_SPLIT;

                // A key string is each value in single quotes, joined by commas. For example, ID 5
                // and CODE abc give "'5','abc'". Timestamps go through sf so the text matches
                // getRecordKeyValue.
                if (keyList.get(key).get("ColumnType").equals("timestamp"))
                    rec += "'" + sf.format(rs.getTimestamp(key)) + "'";
                else
                    rec += "'" + rs.getObject(key).toString() + "'";

                idx++;
            }
            // PK_NUM is the full group size, the kept row included. Two keys with 3 and 2 rows
            // give totalPKNum 5.
            cnt = rs.getInt("PK_NUM");
            totalPKNum += cnt;

            keyValueList.add(rec);
            pkCounter.put(rec, cnt);
        }
        rs.close();
        stat.close();

        if (keyValueList.size() > 0 && logger.isDebugEnabled())
            logger.debug("Found " + totalPKNum + " PK violation records for "
                    + keyValueList.size() + " primary keys.");

        return true;
    }
    /**
     * Check the violation of RAW table.
     * @throws SQLException 
     */
    public boolean checkPKViolationForBatchInsert() throws SQLException {
        if (isDateTable
                && (checkDuration == null || checkDuration.trim().equals(""))) {
                logger.warn("Skip the PK violation checking"
                        + " for current batch due to invalid check duration.");
            return false;
        }
        // Loads the key columns only after the window check passes.
        initKeyList();
        if (keyList.size() == 0)
            // no key defined for this table
            return false;
        // If more than one row matches, the last PRODUCT_NAME read wins. No row gives "-", which
        // takes the cluster branch of combinePKCheckSQLForBatchInsert.
        String pnsql = combinePKCheckForGetProductName();
        String productName = null;
        Statement stat = conn.createStatement();
        ResultSet pnrs = null;
        pnrs = stat.executeQuery(pnsql);
        while(pnrs.next()){
            productName = pnrs.getString("PRODUCT_NAME");
        }
        if(productName==null){
            productName="-";
            logger.debug("No product name found for table: "+tableName+"in sys_tables_to_partition.");
        }else{
            logger.debug("Prodcut name of raw table is: "+productName);                       
        }
        String sql = null;
        if(tableName.equalsIgnoreCase("FLEXNET_LICENSE_EVENTS")){
            sql = combinePKSQLForFNM();
        }else{
            sql = combinePKCheckSQLForBatchInsert(productName);
        }
        if (logger.isDebugEnabled())
            logger.debug("Sql statement used for PK checking is: " + sql);
        
        // A null or empty query means a required filter value was missing. The check is reported
        // as not done, and the product-name result set and the statement are closed.
        if(StringUtils.isEmpty(sql)) {
            pnrs.close();
            stat.close();
            return false;
        }

        logger.debug("Start checking PK violation.");
        ResultSet rs = null;
        // The same Statement is reused. Under JDBC, running a new query on a Statement closes its
        // previous ResultSet.
        rs = stat.executeQuery(sql);

        this.initKeyInfo(rs.getMetaData());

        if (logger.isDebugEnabled())
            logger.debug("Finish checking PK violation.");

        // keyValueList is not reset here, so getPkValueList still returns whatever an earlier
        // checkPKViolation left.
        pkCounter = new HashMap();
        totalPKNum = 0;

        String rec = null;
        while (rs.next()) {
            rec = "";
            int idx = 0;
            for (String key : keyList.keySet()) {
                if (idx > 0)
                    rec += FIELD_SPLIT;

                if (keyList.get(key).get("ColumnType").equals("timestamp"))
                    rec += "'" + sf.format(rs.getTimestamp(key)) + "'";
                else
                    rec += "'" + rs.getObject(key).toString() + "'";

                idx++;
            }
            // Every database row adds 1 to totalPKNum. Rows sharing a key collapse into one
            // pkCounter entry with value 1.
            totalPKNum += 1;
            pkCounter.put(rec, 1);
        }
        rs.close();
        stat.close();
        if (totalPKNum > 0 && logger.isDebugEnabled())
            logger.debug("Found " + totalPKNum + " suspicious PK violation records"
                    + " from DB");

        return true;
    }

    /**
     * Keys A and B, window W and limit 100 give "SELECT A,B,COUNT(*) AS PK_NUM FROM T WHERE W
     * GROUP BY A,B HAVING COUNT(*) >1  LIMIT 100". Without a window the WHERE clause is left out.
     */
    private String combinePKCheckSQL(int maxKeysToDelete) {

        if (keyList == null || keyList.size() == 0)
            return null;

        StringBuffer sb = new StringBuffer ("SELECT ");
        sb.append (PKColumnsStr);
        sb.append (",COUNT(*) AS PK_NUM FROM ");
        sb.append (tableName);

        if (checkDuration != null && !checkDuration.equals("")) {
            sb.append(" WHERE ");
            sb.append(checkDuration);
        }

        sb.append (" GROUP BY ");
        sb.append (PKColumnsStr);
        sb.append (" HAVING COUNT(*) >1 ");
        // Zero or a negative value adds no LIMIT, so every repeated key is returned.
        if (maxKeysToDelete > 0)
            sb.append(" LIMIT " + maxKeysToDelete);

        String sql = sb.toString();

        return sql;
    }
    /**
     * For batch insert check only.
     * @param productName
     */
    private String combinePKCheckSQLForBatchInsert(String productName) {

        if (keyList == null || keyList.size() == 0)
            return null;

        StringBuffer sb = new StringBuffer ("SELECT ");
        sb.append (PKColumnsStr);
        sb.append (" FROM ");
        sb.append (tableName);
        sb.append (" WHERE ");
        // For LICENSE the rows are narrowed by plc_id. The test looks for "PLC_ID" among the batch
        // field names, not among the key columns.
        if("LICENSE".equalsIgnoreCase(productName)){
            if(!fields.keySet().contains("PLC_ID")){
                logger.warn("Can not get plc_id and continue the PK violation checking.");
                return null;
            }else{
                String plcId = getPlcID();
                logger.debug("PLC_ID: "+plcId);
                // Returning null makes checkPKViolationForBatchInsert return false, so the batch
                // is not checked at all.
                if(plcId == null || plcId.length()<=0){
                    logger.warn("Can not get plc_id and continue the PK violation checking.");
                    return null;
                }
                sb.append(" plc_id").append(" = '").append(escapeLiteral(plcId)).append("' ");    
                if (checkDuration != null && !checkDuration.trim().equals("")) {
                    sb.append(" AND ");
                    sb.append(checkDuration);
                }
            }
        }else{
            // Every other product, "-" included, needs CLUSTER_NAME among the primary-key columns,
            // and filters on the cluster name reported by ClusterInfoManager.
            if (!keyList.containsKey("CLUSTER_NAME")) {
                logger.warn("Can not get cluster name and continue the PK violation checking.");
                return null;
            } else {
                String clusterName = getClusterName();
                logger.debug("clusterName: " + clusterName);
                if (clusterName == null) {
                    logger.warn("Can not get cluster name and continue the PK violation checking.");
                    return null;
                }
                sb.append(" CLUSTER_NAME").append("='").append(escapeLiteral(clusterName)).append("' ");
                // APP_NAME narrows the query only for SYMPHONY and only when the first batch row
                // gave a non-empty value.
                if ("SYMPHONY".equalsIgnoreCase(productName) && appName != null && appName.length() > 0) {
                    sb.append(" AND ");
                    sb.append(" APP_NAME").append(" = '").append(escapeLiteral(appName)).append("'");
                }
                // Without a window the query covers every row of the cluster or plc_id.
                if (checkDuration != null && !checkDuration.trim().equals("")) {
                    sb.append(" AND ");
                    sb.append(checkDuration);
                }
            }
        }

        String sql = sb.toString();

        return sql;
    }
    /**
     * Get the appName while checking symphony's data.
     */
    private String getAppName(List<Object[]> list) {
        if (list == null || list.size() == 0) {
            return null;
        } else {
            String app = null;
            int idx = 0;
            for (String fieldName : fields.keySet()) {
                if (fields.get(fieldName).getColumn().equalsIgnoreCase("APP_NAME")) {
                    app = list.get(0)[idx].toString();
                    logger.debug("The APP_NAME is : " + app);
                    return app;
                }
                idx++;
            }
            return app;
        }
    }
    /**
     * Get the prodcut name from SYS_TABLES_TO_PARTITION table.
     */
     private String combinePKCheckForGetProductName() {

        // Single quotes in the table name are doubled before they go into the literal.
        StringBuffer sb = new StringBuffer ("SELECT ");
        sb.append ("PRODUCT_NAME FROM SYS_TABLES_TO_PARTITION WHERE TABLE_NAME = '");
        sb.append (escapeLiteral(tableName));
        sb.append("'");

        String sql = sb.toString();

        return sql;
    }
    /**
     * Get the date of table which would check.
     */
    private String getDataDuration(String DtColName, List<Object[]> list) {

        if (list == null || list.size() == 0)
            return null;

        String minDt = null;
        String maxDt = null;
        Timestamp minTs = null;
        Timestamp maxTs = null;
        String dateCondition = null;

        String fieldName = null;
        String rec = null;
        int idx = 0;
        for (String key : fields.keySet()) {

            fieldName = key;
            if (!fields.get(key).getColumn().equalsIgnoreCase(DtColName)) {
                idx += 1;
                continue;
            }

            // Timestamp values are compared as Timestamps. Rows with a null in this field are
            // logged in full and left out of the range.
            if (fields.get(key).getType() == SQLField.FieldType.TIMESTAMP) {
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i)[idx] == null) {
                        String badrecord = "[";
                        for (int j = 0; j < list.get(i).length; j++) {
                            if (list.get(i)[j] == null) {
                                badrecord += (list.get(i)[j]) + ";";
                            } else {
                                badrecord += (list.get(i)[j].toString()) + ";";
                            }
                        }
                        badrecord += "]";
                        logger.warn("Invaild Record:" + badrecord + "-"
                                + fieldName + " field is NULL, skipped.");
                    } else {
                        Timestamp rec1 = (Timestamp)list.get(i)[idx];
                        if (minTs == null) {
                            minTs = rec1;
                        } else if (rec1.compareTo(minTs) < 0) {
                            minTs = rec1;
                        }

                        if (maxTs == null) {
                            maxTs = rec1;
                        } else if (rec1.compareTo(maxTs) > 0) {
                            maxTs = rec1;
                        }
                    }
                }
                // Every value was null, so there is no range and the batch check is skipped.
                if (minTs == null || maxTs == null) {
                    return null;
                }

                if (minTs.compareTo(maxTs) == 0) {
                    dateCondition = DtColName + " = '" + sf.format(minTs) + "'";
                } else {
                    dateCondition = DtColName + " between '" + sf.format(minTs)
                            + "' and '" + sf.format(maxTs) + "'";
                }
                break;
            } else {
                // Other types are compared by their toString text, seeded from the first row.
                // Values like 2 and 10 compare as text, so "10" sorts before "2".
                minDt = list.get(0)[idx].toString();
                maxDt = minDt;

                for (int i = 1; i < list.size(); i++) {
                    rec = list.get(i)[idx].toString();
                    // else-if is enough because min never exceeds max, so a value below min cannot
                    // also be above max.
                    if (rec.compareTo(minDt) < 0)
                        minDt = rec;
                    else if (rec.compareTo(maxDt) > 0)
                        maxDt = rec;
                }

                if (minDt.equals(maxDt)) {
                    dateCondition = DtColName + " = '" + escapeLiteral(minDt) + "'";
                } else {
                    dateCondition = DtColName + " between '" + escapeLiteral(minDt) + "' and '"
                            + escapeLiteral(maxDt) + "'";
                }
                break;
            }
        }

        return dateCondition;
    }

    /*
      FOR FlexNetManager LICENSE_EVENTS table ONLY!!!!!
    */
    private String getDataDurationForFNM(String DtColName, List<Object[]> list) {

        if (list == null || list.size() == 0)
            return null;

        StringBuilder whereCondition = new StringBuilder(1000);
        //prepare the indicator where the dataDuration is being calculated.
        Map<String,Object> minTsForEachServer = new HashMap<String,Object>() ;
        Map<String,Object> maxTsForEachServer = new HashMap<String,Object>() ;

        int idxForLIC_SERVER_NAME = 0;
        int idxForLIC_VENDOR_NAME = 0;
        int idxForDtColName = 0;

        int idx = 0;
        boolean isTimestamp = true;
        String fieldNameForDt = "";

        // A column that is not found leaves its index at 0, so position 0 of each row would be
        // read in its place.
        for (String fieldName : fields.keySet()) {
            if (fields.get(fieldName).getColumn().equalsIgnoreCase("LIC_SERVER_NAME")) {
                idxForLIC_SERVER_NAME = idx;
            }
            if (fields.get(fieldName).getColumn().equalsIgnoreCase("LIC_VENDOR_NAME")) {
                idxForLIC_VENDOR_NAME = idx;
            }
            if (fields.get(fieldName).getColumn().equalsIgnoreCase(DtColName)) {
                idxForDtColName = idx;
                // The comparison mode is fixed for the whole batch from the field type: Timestamp
                // when it is TIMESTAMP, String otherwise.
                isTimestamp = fields.get(fieldName).getType() == SQLField.FieldType.TIMESTAMP;
                fieldNameForDt = fieldName;
            }
            idx++;
        }
        Object rec;

        Object minTs = null;
        Object maxTs = null;

        String lic_server_name = null;
        String lic_vendor_name = null;

        for (int i = 0; i < list.size(); i++) {
            if (list.get(i)[idxForDtColName] == null) {
                String badrecord = "[";
                for (int j = 0; j < list.get(i).length; j++) {
                    if (list.get(i)[j] == null) {
                        badrecord += (list.get(i)[j]) + ";";
                    } else {
                        badrecord += (list.get(i)[j].toString()) + ";";
                    }
                }
                badrecord += "]";
                logger.warn("Invaild Record:" + badrecord + "-"
                        + fieldNameForDt + " field is NULL, skipped.");
                continue;
            }
            rec = list.get(i)[idxForDtColName];
            
            lic_server_name = list.get(i)[idxForLIC_SERVER_NAME].toString();
            lic_vendor_name = list.get(i)[idxForLIC_VENDOR_NAME].toString();
            
            // Pairs are keyed as server, a tab, then vendor. Servers s1 and s2 with vendor v give
            // two separate ranges.
            minTs = minTsForEachServer.get(lic_server_name+"\t"+lic_vendor_name);
            maxTs = maxTsForEachServer.get(lic_server_name+"\t"+lic_vendor_name);

            //get the minimum time of current LIC_SERVER_NAME and LIC_VENDOR_NAME.
            if (minTs == null) {
                minTs = rec;
            } else if (isTimestamp) {
                if (((Timestamp) rec).compareTo(((Timestamp) minTs)) < 0) {
                    minTs = rec;
                }
            } else if (!isTimestamp) {
                if (((String) rec).compareTo(((String) minTs)) < 0) {
                    minTs = rec;
                }
            }
            minTsForEachServer.put(lic_server_name+"\t"+lic_vendor_name, minTs);

            //get the maximum time of current LIC_SERVER_NAME and LIC_VENDOR_NAME.
            if (maxTs == null) {
                maxTs = rec;
            } else if (isTimestamp) {
                if (((Timestamp) rec).compareTo(((Timestamp) maxTs)) > 0) {
                    maxTs = rec;
                }
            } else if (!isTimestamp) {
                if (((String) rec).compareTo(((String) maxTs)) > 0) {
                    maxTs = rec;
                }
            }
            maxTsForEachServer.put(lic_server_name+"\t"+lic_vendor_name, maxTs);
        }

        if(logger.isDebugEnabled()){
            logger.debug("Min Time For Each Server: " + minTsForEachServer);
            logger.debug("Max Time For Each Server: " + maxTsForEachServer);
        }
        
        // Every row had a null date, so nothing could be bounded.
        if (minTsForEachServer.size() == 0 || maxTsForEachServer.size() == 0 ) {
            return null;
        }
        
        
        //concatenate the different time condition by which records to be checked
        //for each server
        String key = null;
        String[] server_vendor = null;
        String server = null;
        String vendor = null;
        Object min = null ;
        Object max = null ;
        // HashMap iteration order is not defined, so the order of the conditions can change
        // between runs.
        for(Map.Entry<String, Object> pair : minTsForEachServer.entrySet()){
            key = pair.getKey();
            server_vendor = key.split("\t");

            if(server_vendor != null){
                server = server_vendor[0];
                vendor = server_vendor[1];
                if(server != null && vendor != null){
                    min = pair.getValue();
                    max = maxTsForEachServer.get(key);

                    if(max != null && min != null){
                        if(max.equals(min)){
                            // Equal bounds use "=". Timestamps are formatted with sf, and other
                            // values are escaped with escapeFnmLiteral so that no "$$" appears
                            // inside a literal.
                            if(min instanceof Timestamp && max instanceof Timestamp)
                                whereCondition.append(" $$" + " LIC_SERVER_NAME='" + escapeFnmLiteral(server) + "' AND LIC_VENDOR_NAME='" 
                                    + escapeFnmLiteral(vendor) + "' AND "  + DtColName + "= '" + sf.format((Timestamp)min) + "' ");
                            else
                                whereCondition.append(" $$" + " LIC_SERVER_NAME='" + escapeFnmLiteral(server) + "' AND LIC_VENDOR_NAME='" 
                                    + escapeFnmLiteral(vendor) + "' AND "  + DtColName + "= '" + escapeFnmLiteral(String.valueOf(min)) +"' ");
                        }
                        else{
                            if(min instanceof Timestamp && max instanceof Timestamp)
                                whereCondition.append(" $$" + " LIC_SERVER_NAME='" + escapeFnmLiteral(server) + "' AND LIC_VENDOR_NAME='" 
                                    + escapeFnmLiteral(vendor) + "' AND "  + DtColName + " BETWEEN '" + sf.format((Timestamp)min) + "' AND '" + sf.format((Timestamp)max) + "' ");
                            else
                                whereCondition.append(" $$" + " LIC_SERVER_NAME='" + escapeFnmLiteral(server) + "' AND LIC_VENDOR_NAME='" 
                                    + escapeFnmLiteral(vendor) + "' AND "  + DtColName + " BETWEEN '" + escapeFnmLiteral(String.valueOf(min)) + "' AND '" + escapeFnmLiteral(String.valueOf(max)) + "' ");
                        }
                    }else{
                        logger.warn("Can't find the LIC_SERVER_NAME="+key+"'s minimum time:"+min+" or maximum time:"+max);
                    }
                }else{
                    logger.warn("Can't find the LIC_SERVER_NAME:"+server+" or LIC_VENDOR_NAME:"+vendor);
                }
            }else{
                logger.warn("Can't find the LIC_SERVER_NAME or LIC_VENDOR_NAME: "+key);
            }
        }
        if(logger.isDebugEnabled()){
            logger.debug("whereCondition is: " + whereCondition);
        }

        // The result looks like " $$ LIC_SERVER_NAME='s1' AND LIC_VENDOR_NAME='v' AND DT BETWEEN
        // 'a' AND 'b'  $$ ...".
        return whereCondition.toString();
    }

    /*
     * Builds the PK check SQL of the RAW table as a UNION ALL over the
     * per server/vendor conditions.
     * FOR FlexNetManager LICENSE_EVENTS table ONLY!!!!!
     */
    private String combinePKSQLForFNM(){
        if (keyList == null || keyList.size() == 0)
            return null;

        if (checkDuration == null || checkDuration.equals("")) {
            logger.warn("Skip the PK violation checking"
                        + " for current batch because no PK check duration can be got.");
            return null;
        }

        // This prefix replaces every "$$" in checkDuration. A condition list " $$ c1  $$ c2 "
        // becomes " UNION ALL SELECT K FROM T WHERE  plc_id = 'p' AND  c1  UNION ALL SELECT ...
        // AND  c2 ".
        StringBuffer sb = new StringBuffer ("UNION ALL SELECT ");
        sb.append (PKColumnsStr);
        sb.append (" FROM ");
        sb.append (tableName);
        sb.append (" WHERE ");
        
        if(!fields.keySet().contains("PLC_ID")){
            logger.warn("Skip the PK violation checking for current batch because no plc_id can be got.");
            return null;
        }else{
            String plcId = getPlcID();
            logger.debug("PLC_ID: "+plcId);
            if(plcId == null || plcId.length()<=0){
                logger.warn("Skip the PK violation checking for current batch because no plc_id can be got.");
                return null;
            }             
            sb.append(" plc_id").append(" = '").append(escapeLiteral(plcId)).append("' AND ");
            String finalSql = new String(checkDuration.replace("$$", sb.toString()));
            // Cutting at the first "SELECT" drops the leading " UNION ALL ", which leaves a valid
            // UNION of per-pair selects.
            finalSql = finalSql.substring(finalSql.indexOf("SELECT"));
            
            return finalSql;
        }
    }

    /**
     * Runs checkPKViolation first and keeps one row per repeated key through a work table named
     * T_PKTMP. The steps are: create the empty work table, copy the first row of each repeated key
     * into it, delete every row of those keys, copy the kept rows back, and drop the work table.
     */
    public boolean delPKFromDB(int maxKeyToDelete) throws SQLException {
        if (!checkPKViolation(maxKeyToDelete))
            return false;

        // With totalPKNum 0 nothing is touched, and no work table is created.
        if (!isPKExist()) {
            logger.info("No PK violation was found.");
           return true;
        }
        // A table without a purge field is cleaned as a whole.
        String checkDuration = StringUtils.isEmpty(this.checkDuration) ? "1=1" : this.checkDuration;
        // remove duplicate records, only leave the first one in the dup set
        String selSql = "SELECT c.* FROM (SELECT b.*, ROW_NUMBER() OVER (PARTITION "
                + "BY " + PKColumnsStr + ") as row_num FROM " + tableName + " "
                + "b WHERE (" + PKColumnsStr + ") IN (SELECT " + PKColumnsStr + " "
                + "FROM " + tableName + " a WHERE " + checkDuration + " GROUP BY " 
                + PKColumnsStr + " HAVING count(*) >1 )) c WHERE c.row_num = 1";

        // The work table name is derived from the table name, so each table has at most one work
        // table at a time.
        String tmpTableName = tableName + "_PKTMP";
        String insTmpSql = "";
        String insSql = "insert into " + tableName + " (SELECT * from "
                + tmpTableName + ")";
        // The window only limits which keys count as repeated. Rows of those keys outside the
        // window also match the IN list and are deleted. maxKeyToDelete limited only the check
        // query, not this statement.
        String delSql = "DELETE FROM " + tableName + " WHERE (" + PKColumnsStr
                + ") IN " + "(SELECT " + PKColumnsStr + " FROM " + tableName
                + " WHERE " + checkDuration
                + " GROUP BY " + PKColumnsStr + " HAVING count(*) >1 )";
        String creteTblSql = "Create table " + tmpTableName
                + " AS select * from " + tableName + " Where 1=0";
        String dropSql = "DROP TABLE " + tmpTableName + " CASCADE";

        Statement st = null;
        ResultSet selRs = null;
        int rst = 0;
        int totalDelCnt = 0;

        st = conn.createStatement();

        try {
            if (logger.isTraceEnabled())
                logger.trace("Creating a tmp table by sql: " + creteTblSql);
            rst = 0;
            // A failed CREATE is taken to mean a work table is left from an interrupted run. Its
            // rows are copied back into the table before it is dropped and recreated, so rows
            // already deleted from the table are not lost.
            try {
                rst = st.executeUpdate(creteTblSql);
            } catch (SQLException ex) {
                try {
                    if (logger.isTraceEnabled())
                        logger.trace("Restore all records from " + tmpTableName
                                + " table to " + tableName + ".");

                    rst = st.executeUpdate(insSql);
                    conn.commit();
                    if (logger.isDebugEnabled())
                        logger.debug("Restored " + rst + " records "
                                + "from " + tmpTableName + " table to "
                                + tableName + ".");

                    rst = st.executeUpdate(dropSql);
                    rst = st.executeUpdate(creteTblSql);
                } catch (SQLException e) {
                    // Going on against a stale or missing temp table could lose kept rows.
                    throw e;
                }
            }
            
            // Each step is committed on its own. After a failure only the current step is rolled
            // back, and a work table that still holds kept rows is restored on the next run.
            conn.commit();

            //get all columns so it can map to selSql and insTmpSql
            String sql = "SELECT * FROM " + tableName + " WHERE 1=0";
            selRs = st.executeQuery(sql);
            int colNum = selRs.getMetaData().getColumnCount();
            String vSql = "";
            for (int colIdx = 0; colIdx < colNum; colIdx++) {
                vSql += selRs.getMetaData().getColumnName(colIdx + 1);
                if (colIdx < colNum - 1)
                    vSql += ",";
            }
            //use selSql for tmp table, not directly from delSql from tableName
            insTmpSql = "insert into " + tmpTableName + " (SELECT "
                    + vSql + " FROM (SELECT b.*, ROW_NUMBER() OVER (PARTITION "
                    + "BY " + PKColumnsStr + ") as row_num FROM " + tableName + " "
                    + "b WHERE (" + PKColumnsStr + ") IN (SELECT " + PKColumnsStr 
                    + " FROM " + tableName + " a WHERE " + checkDuration + " "
                    + "GROUP BY " + PKColumnsStr + " HAVING count(*) "
                    + ">1 )) c WHERE c.row_num = 1)";
                        
            selRs.close();

            if (logger.isTraceEnabled())
                logger.trace("Inserting first records of the given PK sets to tmp table by sql: " + insTmpSql);

            int insNum = 0;

            insNum = st.executeUpdate(insTmpSql);

            conn.commit();

            if (logger.isDebugEnabled())
                logger.debug("Inserted " + insNum + " records to "
                        + tmpTableName + " table");

            if (logger.isTraceEnabled())
                logger.trace("Deleting data for the given PK set by sql: " + delSql);

            if (logger.isDebugEnabled())
                logger.debug("Start deleting PK records.");

            int delNum = st.executeUpdate(delSql);
            
            if (logger.isDebugEnabled())
                logger.debug("Deleted " + delNum + " records.");
            
            conn.commit();
            
            insNum = st.executeUpdate(insSql);
            conn.commit();
            
            if (logger.isDebugEnabled())
                logger.debug("Inserted " + insNum + " records from "
                        + tmpTableName + " table to " + tableName + ".");
            
            // Rows removed for good: a key with 3 rows gives 3 deleted and 1 re-inserted, so 2.
            totalDelCnt = delNum - insNum;
            
            rst = st.executeUpdate(dropSql);
            
            if (logger.isTraceEnabled())
                logger.trace("Dropped table: " + tmpTableName);
            
        } catch (SQLException e) {
            // Only the uncommitted step is undone. The exception is rethrown after the result set
            // is closed.
            conn.rollback();
            if (selRs != null) try { selRs.close(); } catch (Exception e1) {}
            throw e;
        } finally {
            closeStatement(st);
        }
        logger.info("Deleted " + totalDelCnt + " PK violation records in total.");
       return true;
    }

    /**
     * Doubles single quotes so a value stays inside its SQL literal: it's becomes it''s. null
     * stays null.
     */
    private static String escapeLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    // keeps "$$" out of literals, as "$$" marks the condition boundaries
    private static String escapeFnmLiteral(String value) {
        // After quotes are doubled, each "$" is split with string concatenation: a$$b becomes
        // a$'||'$'||'b. SQL joins this back to a$$b, but the generated text holds no "$$".
        return escapeLiteral(value).replace("$", "$'||'");
    }

    /**
     * Close errors are ignored so cleanup cannot hide the exception that ended the caller's work.
     */
    private void closeStatement(Statement st) {
        if (st != null)
            try { st.close(); st = null;} catch (Exception e) {}
    }

    /**
     * Uses the counts from checkPKViolation. Each batch row whose key has a count above 1 is moved
     * to the result, and the count is lowered by one. A count of 3 with three matching rows moves
     * two of them. After checkPKViolationForBatchInsert every count is 1, so no row moves. Returns
     * null, not an empty list, when there is nothing to compare.
     */
    public ArrayList<Object[]> delPKFromBatch(List<Object[]> batchData) throws SQLException {
        if (batchData == null || batchData.size() == 0 ||
                pkCounter == null || pkCounter.size() == 0)
            return null;

        ArrayList<Object[]> pkData = new ArrayList();
        Object[] objs = null;
        String keyValue = null;

        // Walks from the end so that remove(j) does not shift rows that are still to be visited.
        for (int j = batchData.size() - 1; j >= 0; j--) {
            objs = batchData.get(j);

            // check existing key
            keyValue = getRecordKeyValue(objs);

            if (logger.isTraceEnabled())
                logger.trace("PK value of record: (" + keyValue + ")");

            if (pkCounter.get(keyValue) != null) {
                // skip the record as PK exists
                if (pkCounter.get(keyValue) > 1) {
                    if (logger.isDebugEnabled())
                        logger.debug(("Skip the record with PK value: ("
                                + keyValue + ")"));
                    pkData.add(objs);
                    // two record can't have same PK
                    batchData.remove(j);
                    // to avoid remove two records with same PK
                    pkCounter.put(keyValue, pkCounter.get(keyValue) - 1);
                }
            } else {
                if (logger.isTraceEnabled())
                    logger.trace("No PK violation for the record with PK "
                            + "value: (" + keyValue + ")");
            }
        }

        if (logger.isDebugEnabled()) {
            if (pkData.size() > 0)
                logger.debug(pkData.size() + " records have been skipped "
                        + "because of PK violation in table "
                        + this.getTableName());
            else
                logger.debug("No record in current batch has PK violation "
                        + "with data in table " + this.getTableName());
        }

        return pkData;
    }
    
    /**
     * Moves every batch row whose key was found in the database, whatever its count. It then
     * clears pkCounter, so a second call returns null until another check runs.
     */
    public ArrayList<Object[]> delPKFromBatchNew(List<Object[]> batchData) throws SQLException {
        if (batchData == null || batchData.size() == 0 ||
                pkCounter == null || pkCounter.size() == 0)
            return null;

        ArrayList<Object[]> pkData = new ArrayList();
        Object[] objs = null;
        String keyValue = null;

        for (int j = batchData.size() - 1; j >= 0; j--) {
            objs = batchData.get(j);

            // check existing key
            keyValue = getRecordKeyValue(objs);

            if (logger.isTraceEnabled())
                logger.trace("PK value of record: (" + keyValue + ")");

            if (pkCounter.get(keyValue) != null) {
                // skip the record as PK exists
                if (logger.isDebugEnabled())
                    logger.debug(("Skip the record with PK value: ("
                            + keyValue + ")"));
                pkData.add(objs);
                // two record can't have same PK
                batchData.remove(j);

            } else {
                if (logger.isTraceEnabled())
                    logger.trace("No PK violation for the record with PK "
                            + "value: (" + keyValue + ")");
            }
        }

        if (logger.isDebugEnabled()) {
            if (pkData.size() > 0)
                logger.debug(pkData.size() + " records have been skipped "
                        + "because of PK violation in table "
                        + this.getTableName());
            else
                logger.debug("No record in current batch has PK violation "
                        + "with data in table " + this.getTableName());
        }

        pkCounter = null;
        return pkData;
    }
    

    /**
     * Finds keys that repeat inside the batch itself. Walking backwards, the first time a key is
     * seen is its last position, so the last occurrence stays. For example, with equal keys at
     * rows 0 and 2, row 2 stays and row 0 is moved. It needs FieldIdx from an earlier batch check
     * through getRecordKeyValue.
     */
    public ArrayList<Object[]> delInnerPKFromBatch(List<Object[]> batchData) {
        if (batchData == null || batchData.size() == 0)
            return null;

        ArrayList<Object[]> pkData = new ArrayList();
        HashMap<String, Integer> scannedPK = new HashMap();
        Object[] objs = null;
        String keyValue = null;

        for (int j = batchData.size()-1; j >= 0; j--) {
            objs = batchData.get(j);
            keyValue = getRecordKeyValue(objs);

            if (logger.isTraceEnabled())
                logger.trace("PK value of record: (" + keyValue + ")");

            if (scannedPK.get(keyValue) != null) {
                // skip the record as PK exists
                if (logger.isDebugEnabled())
                    logger.debug(("Skip the record with PK value: ("
                            + keyValue + ")"));
                pkData.add(objs);
                // two record can't have same PK
                batchData.remove(j);
            } else {
                if (logger.isTraceEnabled())
                    logger.trace("No inner PK violation for the record with "
                            + "PK value: (" + keyValue + ")");

                // Only presence matters. The stored 1 is never read.
                scannedPK.put(keyValue, 1);
            }
        }

        if (logger.isDebugEnabled()) {
            if (pkData.size() > 0)
                logger.debug(pkData.size() + " records have been skipped "
                        + "because of inner PK violation in table "
                        + this.getTableName());
            else
                logger.debug("No record in current batch has inner PK "
                        + "violation with data in table " + this.getTableName());
        }

        return pkData;
    }

    /**
     * Builds the same quoted, comma-joined text as the check methods, so batch rows can be looked
     * up in pkCounter. A null value becomes "" and so "''".
     */
    private String getRecordKeyValue(Object[] objs) {
        String keyValue = "";
        int idx = 0;
        String key = null;
        String type = null;
        Object value = null;
        DecimalFormat df = new DecimalFormat();
        df.applyPattern("##.###");
        int m = 0;

        for (String keyTmp : keyList.keySet()) {
            key = keyTmp;
            // FieldIdx exists only after initKeyInfo ran on a batch-constructed handler and found
            // a field for this key. This method needs that state.
            idx = (Integer)keyList.get(key).get("FieldIdx");
            type = keyList.get(key).get("ColumnType").toString();
            value = (objs[idx] == null) ? "" : objs[idx];

            try {
                if (value != null && !value.toString().trim().equals("")) {
                    // Numbers are formatted only when the check query reported a numeric key
                    // column. Text columns keep toString.
                    if (type.equalsIgnoreCase("number")) {
                        int scale = (Integer)keyList.get(key).get("Scale");
                        df.setMaximumFractionDigits(scale);
                        df.setMinimumFractionDigits(scale);
                        if (logger.isTraceEnabled())
                            logger.trace("Truncate the number with scale "
                                    + scale);

                        // Numbers are given the column's scale so that they match the text of the
                        // database value. With scale 2, for example, 3.14159 becomes "3.14" and 3.1
                        // becomes "3.10". The pattern has no grouping, so no thousands separators
                        // are added.
                        value = df.format(value);
                    } else if (type.equalsIgnoreCase("timestamp")) {
                        value = sf.format(value);
                    }
                }

            } catch (Exception e) {
                // A value that cannot be formatted, such as a String in a number column, is logged
                // and used as it is, so it may not match the database text.
                logger.warn("Failed to format value [" + value + "] for the "
                        + "field [" + key + "]. Error: " + e.getMessage());
            }
            if (m > 0)
                keyValue = keyValue + FIELD_SPLIT;

            keyValue = keyValue + "'" + value.toString() + "'";
            m++;
        }
        if (logger.isTraceEnabled())
            logger.trace("Got PK column: (" + PKColumnsStr + ") = (" + keyValue
                    + ")");

        return keyValue;
    }

    /**
     * Maps each key to a type class: whole-number JDBC types become "number" with scale 0, and
     * decimal and floating types become "number" with the column's scale. DATE and TIMESTAMP
     * become "timestamp", and everything else becomes "string". Metadata column i is taken to be
     * the i-th key.
     */
    private void initKeyInfo(ResultSetMetaData rsmd) throws SQLException {
        String key;
        int m;
        int i = 1;
        String type = "string";
        int scale = 0;
        int colType = 0;

        for (String keyTmp : keyList.keySet()) {
            key = keyTmp;
            colType = rsmd.getColumnType(i);
            switch (colType) {
                case Types.TINYINT:
                case Types.BIGINT:
                case Types.INTEGER:
                case Types.SMALLINT:
                    scale = 0;
                    type = "number";
                    break;
                case Types.NUMERIC:
                case Types.DECIMAL:
                case Types.FLOAT:
                case Types.REAL:
                case Types.DOUBLE:
                    type = "number";
                    scale = rsmd.getScale(i);
                    break;
                case Types.DATE:
                case Types.TIMESTAMP:
                    type = "timestamp";
                    break;
                default:
                    type = "string";
                    scale = 0;
                    break;
            }
            keyList.get(key).put("ColumnType", type);
            keyList.get(key).put("Scale", scale);
            i++;
        }

        // FieldIdx is the position of the field whose column equals the key, with case ignored. A
        // key with no matching field gets no FieldIdx.
        if (isBatchInsertCheck) {
            for (String keyTmp : keyList.keySet()) {
                key = keyTmp;
                m = 0;
                for (String field : fields.keySet()) {
                    if (!fields.get(field).getColumn().equalsIgnoreCase(key)) {
                        m++;
                        continue;
                    }
                    keyList.get(key).put("FieldIdx", m);
                    break;
                }
            }
        }
    }

    /**
     * Null until checkPKViolation has run, and never filled by the batch check.
     */
    public ArrayList<String> getPkValueList() {
        return keyValueList;
    }

    /**
     * After a batch check this counts matching database rows, not repeated groups.
     */
    public boolean isPKExist() {
        if (totalPKNum > 0)
            return true;
        else
            return false;
    }

    public int getPKNum() {
        return totalPKNum;
    }

    public String getTableName() {
        return tableName;
    }

    public boolean isDateTable() {
        return isDateTable;
    }
    /**
     * Any exception from ClusterInfoManager is dropped and null is returned, which makes the batch
     * check skip.
     */
    private String getClusterName() {
        String clusterName = null;

        try {
            clusterName = ClusterInfoManager.getClusterName(logger);
        } catch (ReaderException e) {
        } catch (Exception e) {
        }

        return clusterName;
    }
    /**
     * Returns the id of the registered PLC.
     *
     * @return the PLC id
     */
    private String getPlcID() {
        String plcId = null;
        plcId = PLCRegister.getInstance().getPLCid();
        return plcId;
    }
}
