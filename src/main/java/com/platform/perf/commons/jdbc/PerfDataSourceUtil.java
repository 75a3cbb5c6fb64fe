/*
 * Process-wide access point that builds a DataSourceManager from datasource.xml in the directory
 * PerfHelper reports. It hands out pooled JDBC connections with READ_COMMITTED isolation, retrying
 * when a pool returns null. It also caches one Elasticsearch handler per datasource name, probes
 * cluster health, prints pool statistics and checks database reachability. getInstance must be
 * called first, since every other method reads the manager it sets up.
 */
package com.platform.perf.commons.jdbc;

import com.platform.perf.commons.PerfHelper;
import com.platform.perf.commons.datasourcetools.ESBackupNodesHandler;
import com.platform.perf.commons.jdbc.es.ESHandler;
import com.platform.perf.commons.util.Logger;

import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.commons.lang.StringUtils;

public class PerfDataSourceUtil{
	/**
	 * Cached instance; getInstance rebuilds it while it is null or holds no manager.
	 */
	private static PerfDataSourceUtil util = null;
	
	protected DataSourceManager manager; 
	
	/**
	 * Connection attempts per call. After each null result the loop waits retryInterval
	 * milliseconds, so two null results cost two pauses, about 6000 ms, before null is returned.
	 */
	protected final int retry = 2;
	
	protected final long retryInterval = 3000;
	
	protected PerfDataSourceUtil(){}
	
	/**
	 * Synchronized so that concurrent first calls build a single instance.
	 */
	public static synchronized PerfDataSourceUtil getInstance() throws Exception {
		if(util == null || util.getDataSourceManager() == null){
			util = new PerfDataSourceUtil();
			util.initDataSourceManager();
		}
		return util;
	}

	private void initDataSourceManager() throws Exception {
		manager = new DataSourceManager();
		manager = manager.configureByDir(PerfHelper.getInstance().getPerfConf());
	}
	
	@SuppressWarnings("finally")
	public Connection getConnection() throws SQLException {
		Connection conn = null;

		// Reads the default pool picked during configuration; with no default pool, null is
		// returned without any attempt.
		DataSource dataSource = manager.getDefaultDataSource();

		if (dataSource != null) {
			// When the default's type is VERTICA, these driver properties are set on the pool
			// before each request, re-adding the same keys each time.
			if ((dataSource instanceof BasicDataSource) && manager.getDefaultDataSourceType() == DataSourceType.VERTICA) {
				((BasicDataSource) dataSource).addConnectionProperty("use35CopyFormat", "true");
				((BasicDataSource) dataSource).addConnectionProperty("ConnectionLoadBalance", "1");
			}
			for (int i = 0; i < retry; i++) {
				// An exception from the pool propagates at once; only a null connection leads to a
				// pause and another attempt.
				conn = dataSource.getConnection();
				if (conn != null) {
					try {
						conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
					} catch (SQLException ex) {
						// the pooled connection goes back to the pool
						conn.close();
						throw ex;
					}
					break;
				}
				
				try {
					Thread.sleep(retryInterval);
				} catch (InterruptedException ex) {
					// a shutdown request ends the retries
					Thread.currentThread().interrupt();
					break;
				}
			}
		}

		return conn;
	}

	/**
	 * Static, so the cache outlives a rebuilt singleton.
	 */
	private static Map<String, ESHandler> esHandlers = new HashMap<String, ESHandler>();
	public synchronized ESHandler getESHandler(String datasourceName, Logger logger) throws UnknownHostException {
		// One handler is cached for each datasource name, a blank name standing for the default;
		// later calls for the name only replace the logger.
		String key = StringUtils.isNotBlank(datasourceName) ? datasourceName : manager.getDefaultDataSourceName();
		ESHandler esHandler = esHandlers.get(key);
		if (esHandler == null) {
			logger.info("Try to create an Elasticsearch REST Client.");
			// Nodes reported by the backup-node lookup take priority; the configured URL becomes
			// the single node only when that lookup gives null or an empty list.
			ArrayList<String> nodes = ESBackupNodesHandler.getNodesList(logger); //If we can't get nodes by ES API, we use old solution
			if(StringUtils.isNotBlank(datasourceName)) {
				logger.info("Using configured Elasticsearch datasource \"" + datasourceName + "\" for this writer");
			} else {
				logger.info("Datasource was not configured for this writer, use the default datasource as Elasticsearch datasource.");
			}
			// A null return for a missing or non-Elasticsearch config caches nothing, so the next
			// call repeats the node lookup.
			final DataSourceConfig conf = manager.getDataSourceConfig(key);
			if (conf == null) {
				logger.error("The data source \"" + key + "\" is not configured.");
				return null;
			}

			if (!conf.getDriver().equalsIgnoreCase("org.elasticsearch")) {
				logger.error("The data source is not Elasticsearch.");
				return null;
			}

			
			if (nodes == null || nodes.size() <= 0) {
				nodes = new ArrayList<String>();
				nodes.add(conf.getUrl().trim());
			}
			if (nodes == null || nodes.size() <= 0) {
				logger.error("No available ES connection info.");
				return null;
			}
			String user = conf.getUsername();
			String password = conf.getPassword();
			String trustedCaPath = conf.gettrustedCaPath();
			// Credentials are used only when both username and password are non-empty; a non-empty
			// trusted CA path selects the HTTPS constructors.
			if (user != null && user.length() > 0 && password != null && password.length() > 0) {
				if (trustedCaPath != null && trustedCaPath.length() > 0) {
					esHandler = new ESHandler(nodes, user, password, trustedCaPath);
					logger.info("connect the es handler with username/password by https");
				} else {
					esHandler = new ESHandler(nodes, user, password);
					logger.info("connect the es handler with username/password by http");
				}
			} else {
				if (trustedCaPath != null && trustedCaPath.length() > 0) {
					esHandler = new ESHandler(nodes, null, null, trustedCaPath);
					logger.info("connect the es handler directly with https");
				} else {
					esHandler = new ESHandler(nodes);
					logger.info("connect the es handler directly with http");
				}
			}
			esHandlers.put(key, esHandler);
		}

		esHandler.setLogger(logger);
		return esHandler;
	}

	/**
	 * Check if the cluster is with green or yellow status
	 * @param eshandler
	 * @return
	 */
	public boolean isESAvailable(ESHandler eshandler) {
		return eshandler.isESAvailable();
	}
	
	/**
	 * Check if the cluster is with green or yellow status
	 * @param logger
	 * @return
	 */
	public boolean isESAvailable(Logger logger) {
		Map<String, DataSourceConfig> datasourceconfigs = manager.getDatasourceconfigs();
		DataSourceConfig dsConfig;
		// Only the first Elasticsearch config met in the HashMap's unspecified iteration order is
		// probed.
		for (Iterator<DataSourceConfig> iter = datasourceconfigs.values().iterator(); iter.hasNext();) {
			dsConfig = (DataSourceConfig)iter.next();
			if (dsConfig.getDriver().equals(DataSourceType.ELASTICSEARCH.driver)) {
				try {
					ESHandler esHandler = this.getESHandler(dsConfig.getName(), logger);
					String status = esHandler.getClusterStatus();
					// GREEN or YELLOW, in any case, counts as available; any other status gives
					// false without checking further configs.
					if (status.equalsIgnoreCase("GREEN") || status.equalsIgnoreCase("YELLOW")) {
						return true;
					}
					return false;														
				} catch (UnknownHostException e) {
					return false;	
				}
			}
		}
		return false; // Not found the ES cluster node
	}

	/**
	 * Delegates to the manager, which names the type of the default's driver.
	 */
	public String getDefultDatasourceType(){
		return manager.getDefaultDBType();
	}
	
	@SuppressWarnings("finally")
	public Connection getConnection(boolean autoCommit) throws SQLException {
		Connection conn = null;
		// Auto-commit is set after the isolation level; a null connection is returned as is.
		conn = getConnection();
		if (null != conn) {
			conn.setAutoCommit(autoCommit);
		}
		return conn;
	}

	public String getStatus(String dataSourceName) throws SQLException {
		StringBuffer sb = new StringBuffer();
		String newLine = null;
		try{
			newLine = com.platform.perf.commons.util.cwe.SafeCodeHelper.getSafeSystemProperty("line.separator");
		}catch(Exception th){
			newLine = null;
		}
		sb.append("============" + dataSourceName + "==========").append(newLine);

		// A blank name reads the default pool, though the header keeps the given name.
		DataSource dataSource = manager.getDataSource(dataSourceName);
		// An unknown name gets a message string rather than an exception.
		if (dataSource == null) {
			return "The specified dataSourceName(" + dataSourceName + ") doesn't find.";
		}

		// Requires the pool to be a DBCP BasicDataSource; this also points the pool's log writer
		// at standard output before the counts are read.
		BasicDataSource bds = (BasicDataSource) dataSource;
		bds.setLogWriter(new PrintWriter(System.out));

		sb.append("maxActive=" + bds.getMaxActive()).append(newLine);
		sb.append("maxIdle=" + bds.getMaxIdle()).append(newLine);
		sb.append("minIdle=" + bds.getMinIdle()).append(newLine);
		sb.append("numActive=" + bds.getNumActive()).append(newLine);
		sb.append("numIdle=" + bds.getNumIdle()).append(newLine);
		sb.append("============" + dataSourceName + "==========").append(newLine);

		return sb.toString();
	}

	@SuppressWarnings("finally")
	public Connection getConnection(String dataSourceName) throws SQLException {
		Connection conn = null;

		DataSource dataSource = manager.getDataSource(dataSourceName);
		if (dataSource != null) {
			// Sets the same driver properties as the default path, chosen by this name's type; a
			// blank name uses the default's type.
			if ((dataSource instanceof BasicDataSource) && manager.getDataSourceType(dataSourceName) == DataSourceType.VERTICA) {
				((BasicDataSource) dataSource).addConnectionProperty("use35CopyFormat", "true");
				((BasicDataSource) dataSource).addConnectionProperty("ConnectionLoadBalance", "1");
			}
			for (int i = 0; i < retry; i++) {
				conn = dataSource.getConnection();

				if (conn != null) {
					conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
					break;
				}

				// Unlike getConnection(), an interrupt during the pause does not end the retries.
				try {
					Thread.sleep(retryInterval);
				} catch (InterruptedException ex) {
				}
			}
		}

		return conn;
	}

	@SuppressWarnings("finally")
	public Connection getConnection(String dataSourceName, boolean autoCommit) throws SQLException {
		Connection conn = null;
		// Blank names resolve to the default pool, as in getConnection(String).
		conn = getConnection(dataSourceName);
		if (null != conn){
			conn.setAutoCommit(autoCommit);
		}
		return conn;
	}

	public DataSourceType getDataSourceType(String dataSourceName){
		return manager.getDataSourceType(dataSourceName);
	}
	
	public DataSourceManager getDataSourceManager(){
		return manager;
	}
	
	/**
	 * Check that a database connection can be obtained and committed
	 */
	public static boolean checkDbAvail(Logger logger) {
        Connection conn =null;
        try {
            PerfDataSourceUtil dsUtil = PerfDataSourceUtil.getInstance();
            conn = dsUtil.getConnection();
            if (conn==null) {
                if (logger != null && logger.isDebugEnabled()) logger.debug("RecoverJob: Database's connection can't get.");
                return false;
            }
            // A commit with auto-commit off exercises the connection; any exception, including one
            // from getInstance, yields false.
            conn.setAutoCommit(false);
            conn.commit();
        }catch (Exception ex){
            if (logger != null && logger.isDebugEnabled()) logger.debug("RecoverJob: Database's connection getting exception.");
            return false;
        }finally {
            // The connection is closed on every path, and failures from close are ignored.
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) { }
        }
        
        if (logger != null && logger.isDebugEnabled()) logger.debug("Get database connection successfully.");
        return true;
	}
    
}
