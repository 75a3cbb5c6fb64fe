/*
 * Reads datasource.xml and builds one named DBCP connection pool for each child of its root,
 * recording each entry's decrypted config and database type, and choosing a default pool. Each
 * entry's own properties are merged with classpath defaults from dbpool.properties: general keys
 * first, then the DB.<TYPE>. keys for its type. configureByFile must run before the getters, which
 * otherwise return null or empty maps. Later calls add to the same maps.
 */
package com.platform.perf.commons.jdbc;

import com.platform.perf.commons.datasourcetools.AesEncrypter;
import com.platform.perf.commons.datasourcetools.DesEncrypter;
import com.platform.perf.commons.datasourcetools.VerticaBackupServerHandler;
import com.platform.perf.commons.util.IOUtil;
import com.platform.perf.commons.util.Logger;
import com.platform.perf.commons.util.LoggerManager;
import com.platform.perf.commons.util.MessageUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.commons.dbcp.BasicDataSourceFactory;

public class DataSourceManager {
	private Logger logger = LoggerManager.getLogger(DataSourceManager.class);

	//数据库连接池的名字和Map集合
	private Map<String, DataSource> datasources = null;
	//数据库连接池的配置和Map集合
	private Map<String, DataSourceConfig> datasourceconfigs = null;
	//数据库连接池的类型和Map集合
	private Map<String, DataSourceType> datasourcetypes = null;
	//默认数据库的连接池名字
	private String defaultDataSourceName = null;
	//默认数据库连接池
	private DataSource defaultDataSource = null;
	
	private static MessageUtil msgUtil = new MessageUtil("com/platform/perf/commons/Resources");
	
	/**
	 * Fallback for the loginTimeout connection property when PERF_DB_TIMEOUT is unset or not an
	 * integer; for example, "abc" makes parseInt throw and 15 is used.
	 */
	private static int DEF_LOGIN_TIMEOUT = 15;

	public DataSourceManager() {
		datasources = new HashMap<String, DataSource>();
		datasourcetypes = new HashMap<String, DataSourceType>();
		datasourceconfigs = new HashMap<String, DataSourceConfig>();
	}

	public DataSourceManager configureByDir(String dir) throws Exception {
		// With dir /opt/perf/conf on a Unix-like system, this reads /opt/perf/conf/datasource.xml.
		String file = dir + File.separator + "datasource.xml";
		return configureByFile(file);
	}
	
	@SuppressWarnings("deprecation")
	public DataSourceManager configureByFile(String file) throws Exception {
		/**
		 * Get login timeout from the PERF_DB_TIMEOUT system property
		 */
		int timeout = DEF_LOGIN_TIMEOUT;
		try {
			String sTimeout = com.platform.perf.commons.util.cwe.SafeCodeHelper.getSafeSystemProperty("PERF_DB_TIMEOUT");
			timeout = Integer.parseInt(sTimeout);
		} catch (Exception th) {
			timeout = DEF_LOGIN_TIMEOUT;
		}
		
		//加载默认的配置信息
		Properties defaultProps = loadDefaultProperties();
		
		File f = new File(file);
		try {
			// The reader validates against the XML Schema, so a document that breaks its schema
			// fails in read with a DocumentException before any pool is built.
			org.dom4j.io.SAXReader reader = new org.dom4j.io.SAXReader(true);
			reader.setFeature("http://apache.org/xml/features/validation/schema", true);
			org.dom4j.Document document = reader.read(f);
			org.dom4j.Element eleRoot = document.getRootElement();
			// Every child element of the root is treated as a datasource, whatever its tag.
			List list = eleRoot.elements();
			int length = list.size();
			for (int i = 0; i < length; i++) {
				//每个DataSource的属性对：名，类型，UserName,密码
				String username = null;
				String password = null;
				org.dom4j.Element ele = (org.dom4j.Element) list.get(i);
				String name = ele.valueOf("@Name");
				String driver = ele.valueOf("@Driver");
				String url = ele.valueOf("@Connection");
				String cipher = ele.valueOf("@Cipher");
				String trustedCaPath = ele.valueOf("@trustedCaPath");
				// Only des56, in any case, selects DES; any other value, including an empty one,
				// falls back to AES.
				if(cipher.equalsIgnoreCase("des56")){
					username = DesEncrypter.getInstance().decrypt(ele.valueOf("@UserName"));
					password = DesEncrypter.getInstance().decrypt(ele.valueOf("@Password"));
				}else{
					if(!cipher.equalsIgnoreCase("aes128")){
						logger.debug("Invalid cipher, using default value aes128.");
					}
					username = AesEncrypter.getInstance().decrypt(ele.valueOf("@UserName"));
					password = AesEncrypter.getInstance().decrypt(ele.valueOf("@Password"));
				}
				String def = ele.valueOf("@Default");

				//保存数据库连接池的配置信息
				DataSourceConfig dsConfig = new DataSourceConfig();
				dsConfig.setName(name);
				dsConfig.setDriver(driver);
				dsConfig.setUrl(url);
				dsConfig.settrustedCaPath(trustedCaPath);
				dsConfig.setUsername(username);
				dsConfig.setPassword(password);
				dsConfig.setDef(def != null && def.toUpperCase().equals("TRUE"));
				// Of several entries with the same name, the first keeps both its config and its
				// pool.
				datasourceconfigs.putIfAbsent(name, dsConfig);

				// The four base keys go in first, so Name/Value pairs from a Properties child can
				// override them. A pair lacking Name or Value yields null, which Properties
				// rejects with an exception that ends configuration.
				Properties props = new Properties();
				props.setProperty("username", username);
				props.setProperty("password", password);
				props.setProperty("driverClassName", driver);
				props.setProperty("url", url);

				org.dom4j.Element eleProps = ele.element("Properties");
				if (eleProps != null) {
					List listProp = eleProps.elements();
					//Get其他参数的属性信息
					for (Iterator it = listProp.iterator(); it.hasNext();) {
						org.dom4j.Element eleProp = (org.dom4j.Element) it.next();
						String key = eleProp.elementText("Name");
						String value = eleProp.elementText("Value");
						props.setProperty(key, value);
					}
				}

				// Null when the driver matches no known type; such a pool is built all the same.
				DataSourceType type = findDataSourceType(driver);
				
				//将默认的配置信息中props中不包含的复制到props里
				for (Object key : defaultProps.keySet()) {
					if (!props.containsKey(key.toString())) {
						if(!key.toString().startsWith("DB.")){
							props.put(key, defaultProps.get(key));
						}else{
							String prefix = "DB." + type + ".";
							if(key.toString().startsWith(prefix) && !props.containsKey(key.toString().replace(prefix, ""))){
								props.put(key.toString().replace(prefix, ""), defaultProps.get(key));
							}
						}
					}
				}
				
				//根据dbpool.properties相关配置的一些参数去生成连接池
				DataSource datasource = null;
				// DBCP takes the pool settings from props; the pool is built even for an entry
				// whose name turns out to be a duplicate below.
				datasource = BasicDataSourceFactory.createDataSource(props);

				if (type != null && type.toString().equalsIgnoreCase("VERTICA")) {
					logger.info("VERTICA is used, power on Vertica BackupServer feature.");
					// Called once per VERTICA entry with the pool, the config file path and the
					// decrypted credentials; the text it returns is only logged.
					StringBuffer backupServer = VerticaBackupServerHandler.handle(logger,
							datasource, file, username, password, driver, url);
					logger.info("VERTICA backup server: " + backupServer.toString());
				}
				
				if (datasource != null) {
					// Passes the timeout to the driver as the loginTimeout connection property,
					// only when the factory returned a BasicDataSource.
					if (datasource instanceof BasicDataSource) {
						((BasicDataSource) datasource).addConnectionProperty("loginTimeout", String.valueOf(timeout));
					}
					// A repeated name keeps its first pool and type; the new pool is logged as a
					// duplicate and dropped.
					if (datasources.containsKey(name)) {
						logger.error(msgUtil.getMessage("perf.db.duplicated.datasource", name));
					} else {
						//将datasource的连接池类型添加到datasourcetypes中去
						datasources.put(name, datasource);
						datasourcetypes.put(name, type);
						
						//判断是否是默认的数据库连接池
						if (def != null && def.toUpperCase().equals("TRUE")) {
							if (defaultDataSourceName != null) {
								logger.error(msgUtil.getMessage("perf.db.duplicated.default.datasource"));
							} else {
								defaultDataSourceName = name;
								defaultDataSource = datasource;
							}
						}
					}
				}
			}

			// If there's no default datasource, make the ReportES as the default datasource. 
			if (defaultDataSourceName == null || "".equals(defaultDataSourceName) || defaultDataSource == null) {
				defaultDataSourceName = "ReportES";
				defaultDataSource = datasources.get("ReportES");
			}
		}catch(org.dom4j.DocumentException ex){
			throw ex;
		}catch(Exception ex){
			throw ex;
		}

		return this;
	}

	//获取datasource
	public DataSource getDataSource(String name) {
		//如果没有指定datasource的名字，则默认为默认的datasource
		if(name == null || name.trim().length() == 0){
			return defaultDataSource;
		}
		return datasources.get(name);
	}

	/**
	 * Builds a new, unregistered pool on each call from the four base settings only, without the
	 * dbpool.properties defaults or the login timeout. Returns null after logging if DBCP fails.
	 */
	public DataSource getDataSource(String username, String password, String driver, String url) {
		Properties props = new Properties();
		props.setProperty("username", username);
		props.setProperty("password", password);
		props.setProperty("driverClassName", driver);
		props.setProperty("url", url);

		DataSource datasource = null;
		try {
			datasource = BasicDataSourceFactory.createDataSource(props);
		} catch (Exception ex) {
			logger.error(msgUtil.getMessage("perf.db.datasource.initialize.error"), ex);
		}
		return datasource;
	}

	public DataSourceConfig getDataSourceConfig(String name) {
		return datasourceconfigs.get(name);
	}

	//获取datasource类型
	public DataSourceType getDataSourceType(String name) {
		//如果没有指定datasource的名字，则默认为默认的datasource的类型
		if(name == null || name.trim().length() == 0){
			return getDefaultDataSourceType();
		}
		return datasourcetypes.get(name);
	}

	public DataSource getDefaultDataSource() {
		return defaultDataSource;
	}

	public DataSourceType getDefaultDataSourceType() {
		return datasourcetypes.get(defaultDataSourceName);
	}

	/**
	 * Returns the live map, not a copy. setDatasources swaps the map that getDataSource reads but
	 * leaves configs, types and the default untouched.
	 */
	public Map<String, DataSource> getDatasources() {
		return datasources;
	}

	public void setDatasources(Map<String, DataSource> datasources) {
		this.datasources = datasources;
	}

	/**
	 * Returns the first constant whose driver equals the given string ignoring case; for example,
	 * COM.MYSQL.JDBC.DRIVER gives MYSQL5. A null or unlisted driver gives null.
	 */
	private DataSourceType findDataSourceType(String driver) {
		DataSourceType[] types = DataSourceType.values();
		for (int j = 0; j < types.length; j++) {
			if (types[j].driver.equalsIgnoreCase(driver)) {
				return types[j];
			}
		}

		return null;
	}
    /**
     * Returns the type name derived from the driver of the default datasource.
     */
	public String getDefaultDBType() {
		// For example, a default using oracle.jdbc.driver.OracleDriver gives ORACLE.
		return findDataSourceType(datasourceconfigs.get(defaultDataSourceName).getDriver()).toString();
	}
	
	//加载数据库连接池的默认属性
	private Properties loadDefaultProperties() {
		//加载数据库连接池的默认配置信息
		Properties props = new Properties();
		// Read fresh on every configureByFile call; on an IOException, the keys loaded so far,
		// possibly none, are used.
		InputStream is = DataSourceManager.class.getResourceAsStream("/com/platform/perf/commons/jdbc/dbpool.properties");
		try {
			props.load(is);
		} catch (IOException ex) {
			logger.error(ex.getMessage(), ex);
			return props;
		} finally {
			IOUtil.closeQuietly(is);
		}
		return props;
	}

	//获取默认数据库连接池名字
	public String getDefaultDataSourceName(){
		return this.defaultDataSourceName;
	}
	
	public Map<String, DataSourceConfig> getDatasourceconfigs(){
		return this.datasourceconfigs;
	}
	
	public Map<String, DataSourceType> getDatasourcetypes(){
		return this.datasourcetypes;
	}
}
