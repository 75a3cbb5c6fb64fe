/*
 * Holds one data source entry of datasource.xml and writes it back out as XML. The fields are
 * plain bean properties, and maxActive is stored as an entry of the properties map rather than as
 * a field. write picks an encrypter from the cipher, encrypts the user name and password, and
 * prints one ds:DataSource element with a Properties block.
 */
package com.platform.perf.commons.datasourcetools.jdbc;

import com.platform.perf.commons.datasourcetools.AesEncrypter;
import com.platform.perf.commons.datasourcetools.DesEncrypter;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * One data source of datasource.xml.
 */
public class DataSource {
    /**
     * Key under which the maxActive pool setting lives inside the properties map, so it is also
     * written out as an ordinary Property.
     */
    private static final String MAX_ACTIVE = "maxActive";

    private String name;
    private String driver;
    private String connection;
    private String cipher;
    private String userName;
    private String password;
    private String classPath;
    /**
     * Raw map of extra settings; write prints each entry's key and value through toString.
     */
    private HashMap properties;
    private boolean defaultDS = false;

    public DataSource(String name, String driver, String connection, String cipher, String userName, String password, String classPath,
            HashMap properties) {
        this.name = name;
        this.driver = driver;
        this.connection = connection;
        this.cipher = cipher;
        this.userName = userName;
        this.password = password;
        this.classPath = classPath;
        // A null map becomes an empty one, so getMaxActive, setMaxActive and write can use the map
        // directly after construction.
        this.properties = properties == null ? new HashMap() : properties;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDriver() {
        return driver;
    }

    public void setDriver(String driver) {
        this.driver = driver;
    }

    /** The URL of the database. */
    public String getConnection() {
        return connection;
    }

    public void setConnection(String connection) {
        this.connection = connection;
    }

    public String getCipher() {
        return cipher;
    }

    public void setCipher(String cipher) {
        this.cipher = cipher;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getClassPath() {
        return classPath;
    }

    public void setClassPath(String classPath) {
        this.classPath = classPath;
    }

    public HashMap getProperties() {
        return properties;
    }

    public void setProperties(HashMap properties) {
        this.properties = properties;
    }

    public boolean isDefaultDS() {
        return defaultDS;
    }

    public void setDefault(boolean defaultDS) {
        this.defaultDS = defaultDS;
    }

    public String getMaxActive() {
        // Casts the stored value, so a non-String value under maxActive raises ClassCastException;
        // an absent key gives null.
        return (String) properties.get(MAX_ACTIVE);
    }

    public void setMaxActive(String maxActive) {
        properties.put(MAX_ACTIVE, maxActive);
    }

    /**
     * Writes this data source as one ds:DataSource element, user and password encrypted with its
     * cipher.
     */
    public void write(PrintStream os) {
        // "des56" in any case selects DES; any other cipher, null included, selects AES, because
        // equalsIgnoreCase is called on the literal. DesEncrypter extends AesEncrypter, so either
        // fits the variable.
        AesEncrypter encrypter = "des56".equalsIgnoreCase(cipher) ? DesEncrypter.getInstance() : AesEncrypter.getInstance();
        // Credentials are encrypted anew on each write. If encryption fails, encrypt returns its
        // input. A null user or password makes encrypt fail and return null, which escape turns
        // into an empty attribute.
        os.println("   <ds:DataSource Name=\"" + escape(name) + "\" Driver=\"" + escape(driver) + "\" Connection=\"" + escape(connection)
                + "\" Cipher=\"" + escape(cipher) + "\" UserName=\"" + escape(encrypter.encrypt(userName)) + "\" Password=\""
                + escape(encrypter.encrypt(password)) + "\" Default=\"" + defaultDS + "\">");
        os.println("      <Properties>");
        // Entries come out in HashMap order, not in the order they were added.
        for (Iterator it = properties.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            os.println("         <Property>");
            os.println("            <Name>" + escape(entry.getKey()) + "</Name>");
            os.println("            <Value>" + escape(entry.getValue()) + "</Value>");
            os.println("         </Property>");
        }
        os.println("      </Properties>");
        os.println("   </ds:DataSource>");
    }

    private static String escape(Object value) {
        // Null becomes "" and other objects go through toString before XML escaping, so quotes,
        // ampersands and angle brackets in values cannot break the element.
        return StringEscapeUtils.escapeXml(value == null ? "" : value.toString());
    }
}
