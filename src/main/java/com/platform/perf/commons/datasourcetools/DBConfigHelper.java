/*
 * Static operations behind the datasource configuration console. registerDriver builds a class
 * loader over an optional driver jar and registers the driver class with JDBCDriverManager, and
 * testInputs uses that loader to open one connection. addDataSource and editDataSource back up
 * datasource.xml to datasource.xml.old, change the entries held by the DataSources singleton, then
 * copy the driver jar into the lib directory of the current version. getPerfVersion shortens the
 * version string for that lib path.
 */
package com.platform.perf.commons.datasourcetools;

import com.platform.perf.commons.PerfHelper;
import com.platform.perf.commons.datasourcetools.jdbc.DataSource;
import com.platform.perf.commons.datasourcetools.jdbc.DataSources;
import com.platform.perf.commons.datasourcetools.jdbc.JDBCDriverManager;
import com.platform.perf.commons.util.Logger;
import com.platform.perf.commons.util.LoggerManager;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

/**
 * The Helper class for datasource settings.
 */
public class DBConfigHelper {
	/**
	 * A datasource name that DBConfigConsole treats as a request for the default datasource rather
	 * than a literal name.
	 */
	public static String DEF_DS_NAME = "__default__";
	private static Logger logger = LoggerManager.getLogger(DBConfigHelper.class);

	/**
	 * The actions for datasource.
	 */
	public enum Action {
		dummy,
		/**
		 * Add
		 */
		add,
		/**
		 * Edit
		 */
		edit,
		/**
		 * Remove
		 */
		remove
	}

	/**
	 * Tests the inputs.
	 *
	 * @throws Exception on error.
	 */
	public static void testInputs(String dataSourceName, String userID, String password, String driver, String url, String driverPath) throws Exception {
		Connection conn = null;
		// The driver is registered first so that its loader can be handed to getConnection;
		// connection errors reach the caller, while errors on close are ignored, since the
		// connection is opened only to prove the settings work.
		ClassLoader classLoader = registerDriver(driver, driverPath);
		try {
			conn = JDBCDriverManager.getConnection(url, userID, password, classLoader);
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception ignore) {
				}
			}
		}
	}

	/**
	 * Returns null on any failure, which DBConfigConsole reads as the driver not being found. With
	 * a null or empty driverPath the loader has no URLs of its own and loads only through its
	 * parent.
	 */
	public static ClassLoader registerDriver(String clazz, String driverPath) {
		// get the class loader
		ClassLoader classLoader = null;
		// loads the driver
		try {
			URL[] classUrl = new URL[0];
			if ((driverPath != null) && (driverPath.length() > 0)) {
				File file = new File(driverPath);
				classUrl = new URL[] { file.toURL() };
			}
			// The parent is DBConfigFrame's loader, so a class already on the application
			// classpath is found there before the driver jar is searched.
			classLoader = new URLClassLoader(classUrl, DBConfigFrame.class.getClassLoader());
			JDBCDriverManager.register(clazz, classLoader);
		} catch (Exception ex) {
			classLoader = null;
		}

		return classLoader;
	}

	/**
	 * Add a datasource.
	 * @throws IOException 
	 */
	public static void addDataSource(String dsName, String userID, String password, String driver, String url, String maxActive, String cipher, String classPath) throws IOException {
		String perf_conf = PerfHelper.getInstance().getPerfConf();
		File newFile = new File(perf_conf + File.separator + "datasource.xml");
		/**
		 * Create a .old version of the file before adding the datasource
		 */
		File oldFile = new File(perf_conf + File.separator + "datasource.xml.old");
		// FileUtils.copyFile overwrites any earlier .old file, and it throws if datasource.xml
		// does not exist, in which case nothing is added.
		FileUtils.copyFile(newFile, oldFile);
		logger.debug("Backup " + newFile.getAbsolutePath() + " to " + oldFile.getAbsolutePath());

		HashMap<String, String> propertyInfo = new HashMap<String, String>();
		// maxActive is passed as a property in this map rather than as a constructor argument.
		propertyInfo.put("maxActive", maxActive);
		DataSource dataSource = new DataSource(dsName, driver, url, cipher, userID, password, classPath, propertyInfo);		
		DataSources.getInstance().addDataSource(dataSource);

		// copy the driver file into the lib directory of the current version
		String perfTop = PerfHelper.getInstance().getPerfTop();
		File inFile = new File(dataSource.getClassPath());
		String fileName = inFile.getName();

		String perfVersion = getPerfVersion();
		// For example, perfTop "/top", version "10.2" and class path "/tmp/drivers/driver.jar"
		// give "/top/10.2/lib/driver.jar".
		File outFile = new File(perfTop + File.separator + perfVersion + File.separator + "lib" + File.separator + fileName);
		// A file already at that name is left untouched, and a failed copy is only logged, so the
		// add still counts as saved.
		if (!outFile.exists()) {
			logger.info("Copy " + inFile.getCanonicalPath() + " to " + outFile.getCanonicalPath());
			try {
				FileUtils.copyFile(inFile, outFile);
			} catch (IOException e) {
				logger.info("copy to self should be illegal.");
			}
		}
	}

	/**
	 * Edit a datasource.
	 * @throws IOException 
	 */
	public static void editDataSource(String dsName, String userID, String password, String driver, String url, String maxActive, String cipher, String classPath) throws IOException {
		// Changes go straight into the DataSource object held by the singleton and reach disk only
		// through writeDataSources below.
		DataSource dataSource = DataSources.getInstance().getDataSource(dsName);
		if (dataSource.getConnection() != url) {
			dataSource.setConnection(url);
		}
		if (dataSource.getDriver() != driver) {
			dataSource.setDriver(driver);
		}
		if (dataSource.getCipher() != cipher) {
			dataSource.setCipher(cipher);
		}
		if (dataSource.getUserName() != userID) {
			dataSource.setUserName(userID);
		}
		if (dataSource.getPassword() != password) {
			dataSource.setPassword(password);
		}
		// An empty class path keeps the stored one. The console passes an empty path when the
		// driver loaded without one, so the lib copy below then uses the stored path.
		if (classPath.length() != 0) {
			dataSource.setClassPath(classPath);
		}
		if (!dataSource.getMaxActive().equals(maxActive)) {
			dataSource.setMaxActive(maxActive);
		}
		/**
		 * Create a .old version of the file
		 */
		String perf_conf = PerfHelper.getInstance().getPerfConf();
		File newFile = new File(perf_conf + File.separator + "datasource.xml");
		// The backup is taken after the in-memory changes but before writeDataSources, so the .old
		// file still holds the previous contents.
		File oldFile = new File(perf_conf + File.separator + "datasource.xml.old");
		FileUtils.copyFile(newFile, oldFile);
		logger.debug("Backup " + newFile.getAbsolutePath() + " to " + oldFile.getAbsolutePath());

		DataSources.getInstance().writeDataSources();

		// copy the driver file into the lib directory of the current version
		String perfTop = PerfHelper.getInstance().getPerfTop();
		File inFile = new File(dataSource.getClassPath());
		String fileName = inFile.getName();
		
		String perfVersion = getPerfVersion();
		File outFile = new File(perfTop + File.separator + perfVersion + File.separator + "lib" + File.separator + fileName);
		if (!outFile.exists()) {
			logger.debug("Copy " + inFile.getCanonicalPath() + " to " + outFile.getCanonicalPath());
			try {
				FileUtils.copyFile(inFile, outFile);
			} catch (IOException e) {
				logger.trace("copy to self should be illegal.");
			}
		}
	}

	public static void removeDataSource() {

	}

	/**
	 * Get perf version.
	 * @return The perf version.
	 */
	private static String getPerfVersion() {
		String perfVersion = PerfHelper.getInstance().getPerfVersion();
		Matcher matcher = Pattern.compile("((\\d)+(\\.)(\\d)+)(\\.)?").matcher(perfVersion);
		if (matcher.find()) {
			perfVersion = matcher.group(1);
		}
		return perfVersion;
	}
}
