package com.platform.perf.commons.datasourcetools.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registers JDBC drivers loaded through a class loader of their own and connects through them.
 */
public class JDBCDriverManager {
    /**
     * There is one driver per loader. Registering again with the same loader replaces the entry in
     * this map.
     */
    private static final Map<ClassLoader, Driver> drivers = new ConcurrentHashMap<ClassLoader, Driver>();

    /**
     * Loads the driver class through the loader and registers it with DriverManager.
     *
     * @throws Exception when the class cannot be loaded or instantiated
     */
    public static void register(String driverClass, ClassLoader classLoader) throws Exception {
        // The class is loaded and initialised through the given loader, so it need not be on this
        // class's own class path.
        Driver driver = (Driver) Class.forName(driverClass, true, classLoader).getDeclaredConstructor().newInstance();
        DriverShim shim = new DriverShim(driver);
        // DriverManager is given the shim, whose class belongs to this class's loader, so
        // DriverManager will hand it back to callers here.
        DriverManager.registerDriver(shim);
        drivers.put(classLoader, shim);
    }

    /**
     * Connects through the driver registered for the loader; with a null loader, or one with no
     * driver, through DriverManager as it is.
     */
    public static Connection getConnection(String url, String user, String password, ClassLoader classLoader) throws SQLException {
        // A ConcurrentHashMap rejects null keys, so a null loader must be checked before calling
        // get.
        Driver driver = classLoader == null ? null : drivers.get(classLoader);
        if (driver == null) {
            return DriverManager.getConnection(url, user, password);
        }
        // Credentials go in under the JDBC names "user" and "password". Null ones are left out
        // because Properties cannot hold a null value.
        Properties info = new Properties();
        if (user != null) {
            info.put("user", user);
        }
        if (password != null) {
            info.put("password", password);
        }
        Connection conn = driver.connect(url, info);
        // Driver.connect returns null for a URL it does not handle. SQLState 08001 is the standard
        // code for a connection that cannot be established.
        if (conn == null) {
            throw new SQLException("The driver does not accept the URL " + url, "08001");
        }
        return conn;
    }

    /**
     * DriverManager only hands out drivers visible to the caller's loader; this wrapper is, and
     * passes every call to the driver of the child loader.
     */
    private static class DriverShim implements Driver {
        private final Driver driver;

        DriverShim(Driver driver) {
            this.driver = driver;
        }

        public Connection connect(String url, Properties info) throws SQLException {
            return driver.connect(url, info);
        }

        public boolean acceptsURL(String url) throws SQLException {
            return driver.acceptsURL(url);
        }

        public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
            return driver.getPropertyInfo(url, info);
        }

        public int getMajorVersion() {
            return driver.getMajorVersion();
        }

        public int getMinorVersion() {
            return driver.getMinorVersion();
        }

        public boolean jdbcCompliant() {
            return driver.jdbcCompliant();
        }

        public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
            return driver.getParentLogger();
        }
    }
}
