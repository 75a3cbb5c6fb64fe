/*
 * Loads JDBC data source definitions from the datasource.xml file in the perf configuration
 * directory, keeps them in memory as a process-wide singleton, and writes the whole set back to
 * that file after every add or remove. The constructor must run its steps in order: message setup,
 * XML parsing into the name map and the ordered name list, writing the driver definitions file,
 * then building the class loader from the collected class path entries. Stored user names and
 * passwords are decrypted on load with the cipher named per entry. Listeners inherited from the
 * change broadcaster are notified on each add and remove.
 */
package com.platform.perf.commons.datasourcetools.jdbc;

import com.platform.perf.commons.PerfHelper;
import com.platform.perf.commons.datasourcetools.AesEncrypter;
import com.platform.perf.commons.datasourcetools.DesEncrypter;
import com.platform.perf.commons.datasourcetools.I18NMsgHelper;
import com.platform.perf.commons.datasourcetools.xml.XMLChangeBroadcaster;
import com.platform.perf.commons.util.IOUtil;
import com.platform.perf.commons.util.Logger;
import com.platform.perf.commons.util.LoggerManager;
import com.platform.perf.commons.util.MessageUtil;
import com.platform.perf.commons.xml.XmlHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DataSources extends XMLChangeBroadcaster {
    /**
     * Built lazily by getInstance; removeInstance clears it so that the next getInstance reparses
     * the file from disk.
     */
    private static DataSources datasourcesObj = null;

    /**
     * Maps each data source name to its DataSource; a later entry with the same name replaces the
     * earlier one.
     */
    private HashMap dataSources;

    /**
     * Names in insertion order, without duplicates. This order, not the map's, picks the fallback
     * default.
     */
    private Vector dataSourceNames;

    /**
     * An empty string means no default; after initialize it is never null.
     */
    private String defaultDSName;

    private String filePath;

    private File driverDefsFile;

    private static final String driverDefsFileName = "driver.properties";

    private Properties driverDefs;

    /**
     * Driver class path entries added through addDataSource. Loading from XML adds none, so the
     * loader built at construction is this class's own loader.
     */
    private Vector classPath;

    private ClassLoader classLoader;

    MessageUtil msgUtil = null;
    private static Logger logger = LoggerManager.getLogger(DataSources.class);

    /**
     * initialize uses msgUtil for its error text and creates classPath, so both steps must come
     * before initializeClassLoader reads it.
     */
    private DataSources() {
        msgUtil = I18NMsgHelper.getInstance().getMsgUtil();
        driverDefsFile = new File(PerfHelper.getInstance().getPerfConf(), driverDefsFileName);
        initialize();
        initDriverDefinitions(false);
        initializeClassLoader();
    }

    public static DataSources getInstance() {
        if (datasourcesObj == null) {
            datasourcesObj = new DataSources();
        }

        return datasourcesObj;
    }

    public static void removeInstance() {
        datasourcesObj = null;
    }

    /**
     * Fails with IllegalArgumentException if the file is missing or cannot be parsed, so the
     * singleton is never built over an empty set that a later write would save.
     */
    private void initialize() {
        File file = new File(PerfHelper.getInstance().getPerfConf(), "datasource.xml");
        filePath = file.getAbsolutePath();

        if (!file.exists()) {
            logger.fatal(msgUtil.getMessage("datasource.file.does.not.exist", new Object[] { filePath }));
            throw new IllegalArgumentException(msgUtil.getMessage("datasource.file.does.not.exist", new Object[] { filePath }));
        }

        // Validate the file against the schema
        XmlHelper xmlh = new XmlHelper();
        String xsdPath = new File(PerfHelper.getInstance().getPerfConf(), "datasource.xsd").getAbsolutePath();
        // Checks the file against datasource.xsd in the same directory before it is parsed.
        xmlh.validate(filePath, xsdPath);

        Document document = null;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Coalescing merges text and CDATA, and comments and element whitespace are dropped,
            // so getTextContent on Name and Value returns only their text.
            dbf.setCoalescing(true);
            dbf.setIgnoringElementContentWhitespace(true);
            dbf.setIgnoringComments(true);
            DocumentBuilder db = dbf.newDocumentBuilder();
            document = db.parse(file);
        } catch (Exception ex) {
            logger.error(ex);
            // Going on with no data sources would let the next write drop every one of them.
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }
        XPath xpath = XPathFactory.newInstance().newXPath();
        dataSources = new HashMap();
        dataSourceNames = new Vector();
        classPath = new Vector();

        HashMap hmPropertys = null;
        if (document == null) {
            return;
        }
        NodeList nodelist = document.getElementsByTagName("ds:DataSource");
        logger.debug("initialize", "get data sources");
        if ((nodelist != null) && (nodelist.getLength() != 0)) {
            int numItems = nodelist.getLength();
            logger.debug("initialize", "got " + numItems + " data sources");
            for (int i = 0; i < numItems; i++) {
                hmPropertys = new HashMap();

                Node node = nodelist.item(i);
                if (node.getNodeName().equals("ds:DataSource")) {
                    NamedNodeMap attributes = node.getAttributes();
                    // Default to aes128 when the Cipher attribute is missing from datasource.xml
                    String cipher = null;
                    // When Cipher is missing or set to any value other than des56, values are
                    // decrypted as aes128.
                    if(attributes.getNamedItem("Cipher") == null)
                    {
                    	cipher = "aes128";
                    	logger.debug("Update datasource.xml, adding the new parameter Cipher to datasource.xml.");
                    }
                    else
                    	cipher = attributes.getNamedItem("Cipher").getNodeValue();
                    // Each of UserName, Password, Default, Name, Driver and Connection is read
                    // with getNodeValue directly, so each must be present on every entry.
                    String userName = attributes.getNamedItem("UserName").getNodeValue();
                    String password = attributes.getNamedItem("Password").getNodeValue();
                    String cp = "";

                    String def = attributes.getNamedItem("Default").getNodeValue();
                    logger.debug("initialize", "Default: ", def);

                    if (cipher.equalsIgnoreCase("des56")) {
                        userName = DesEncrypter.getInstance().decrypt(userName);
                        password = DesEncrypter.getInstance().decrypt(password);
                    } else {
                        if (!cipher.equalsIgnoreCase("aes128")) {
                            logger.debug("Invalid cipher, using default value aes128.");
                        }
                        userName = AesEncrypter.getInstance().decrypt(userName);
                        password = AesEncrypter.getInstance().decrypt(password);
                    }

                    try {
                        // If reading the properties fails, the error is logged and the source is
                        // still created with the properties collected so far.
                        NodeList nodelistProps = (NodeList) xpath.evaluate("./Properties/Property", node, XPathConstants.NODESET);
                        if ((nodelistProps == null) || (nodelistProps.getLength() == 0)) {
                            // we set a default value if there are no properties .
                            hmPropertys.put("maxActive", "30");
                        }

                        else {
                            int numProperty = nodelistProps.getLength();
                            logger.debug("initialize", " got " + numProperty + " Property");
                            for (int n = 0; n < numProperty; n++) {
                                Node nodeProperty = nodelistProps.item(n);
                                Node nodePropertyName = (Node) xpath.evaluate("./Name", nodeProperty, XPathConstants.NODE);
                                Node nodePropertyValue = (Node) xpath.evaluate("./Value", nodeProperty, XPathConstants.NODE);
                                String propertyName = nodePropertyName.getTextContent();
                                String propertyValue = nodePropertyValue.getTextContent();
                                logger.debug("Got " + (n + 1) + "th property");
                                logger.debug("property Name: " + propertyName);
                                logger.debug("property Value: " + propertyValue);
                                hmPropertys.put(propertyName, propertyValue);
                            }
                        }
                    } catch (Exception ex) {
                        logger.error(ex);
                    }

                    // The Cipher name stored on the source is the attribute as written, even an
                    // unknown one, so a later write keeps it.
                    DataSource source = new DataSource(attributes.getNamedItem("Name").getNodeValue(), attributes.getNamedItem("Driver").getNodeValue(),
                            attributes.getNamedItem("Connection").getNodeValue(), attributes.getNamedItem("Cipher") == null ? "aes128" : attributes.getNamedItem("Cipher").getNodeValue(), userName,
                            password, cp, hmPropertys);

                    // Only the exact lowercase text "true" marks a default. If several entries do
                    // so, each keeps its flag, but defaultDSName ends on the last one in the
                    // document.
                    if (def.equals("true")) {
                        source.setDefault(true);
                        defaultDSName = source.getName();
                    }

                    dataSources.put(source.getName(), source);
                    dataSourceNames.addElement(source.getName());
                }
            }
        }

        // If there is not a default datasource, treat first one found as the default
        if (defaultDSName == null) {
            if (dataSourceNames.size() > 0) {
                // Example: entries A then B, neither marked default, gives defaultDSName "A" with
                // A flagged, because the Vector keeps document order.
                defaultDSName = (String) dataSourceNames.elementAt(0);
                DataSource ds = (DataSource) dataSources.get(defaultDSName);
                ds.setDefault(true);
            } else {
                defaultDSName = "";
            }
        }
    }

    /**
     * Rebuilds the loader from scratch on each call. Only entries whose file name ends in .jar or
     * .zip become URLs; other entries, and paths that fail to convert, are skipped without notice.
     */
    private void initializeClassLoader() {
        File[] paths = new File[classPath.size()];
        Vector urls = new Vector();
        int i = 0;
        for (Enumeration classPathElements = classPath.elements(); classPathElements.hasMoreElements();) {
            paths[i] = new File((String) classPathElements.nextElement());
            if (paths[i].getName().endsWith(".jar") || paths[i].getName().endsWith(".zip")) {
                try {
                    urls.add(paths[i].toURL());
                } catch (Exception e) {

                }
            }
            i++;
        }

        if (!urls.isEmpty()) {
            URL[] xClassPath = (URL[]) urls.toArray(new URL[urls.size()]);
            // The system loader's parent chain comes first, so classes it can already see are not
            // loaded from these jars.
            classLoader = new URLClassLoader(xClassPath, DataSources.class.getClassLoader());
        } else {
            classLoader = DataSources.class.getClassLoader();
        }
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    /**
     * Returns the same two fixed driver-to-example-URL pairs that initDriverDefinitions writes; it
     * does not read driver.properties.
     */
    public Properties getDriverDefinitions() throws IOException {
        Properties props = new Properties();
        String[] Driverlist = { "org.gjt.mm.mysql.Driver", "org.mariadb.jdbc.Driver" };
        String[] URLList = { "jdbc:mysql://<host>[:<port>]/<databaseName>", "jdbc:mariadb://<host>[:<port>]/<databaseName>" };
        for (int i = 0; i < Driverlist.length; i++) {
            props.setProperty(Driverlist[i], URLList[i]);
        }
        return props;
    }

    /**
     * With override false, as the constructor passes it, an existing driver.properties file is
     * left as it is. Write errors are logged and not thrown.
     */
    private void initDriverDefinitions(boolean override) {
        if (!driverDefsFile.exists() || override) {
            try {
                driverDefsFile.createNewFile();
                String[] Driverlist = { "org.gjt.mm.mysql.Driver", "org.mariadb.jdbc.Driver" };
                String[] URLList = { "jdbc:mysql://<host>[:<port>]/<databaseName>", "jdbc:mariadb://<host>[:<port>]/<databaseName>" };
                Properties props = new Properties();
                for (int i = 0; i < Driverlist.length; i++) {
                    props.setProperty(Driverlist[i], URLList[i]);
                }
                FileOutputStream fos = new FileOutputStream(driverDefsFile);
                try {
                    props.store(fos, "JDBC Driver Definitions [ClassName] = [Example URL]");
                } finally {
                    IOUtil.closeQuietly(fos);
                }
            } catch (IOException io) {
                logger.error(io);
            }
        }
    }

    /**
     * Both iterators read the live collections rather than copies, and they are fail-fast if a
     * source is added or removed while iterating.
     */
    public Iterator getDataSources() {
        return dataSources.values().iterator();
    }

    public Iterator getDataSourceNames() {
        return dataSourceNames.iterator();
    }

    public DataSource getDataSource(String name) {
        return (DataSource) dataSources.get(name);
    }

    /**
     * Returns null when there is no default, because "" is not a key that initialize or
     * addDataSource normally stores.
     */
    public DataSource getDefaultDataSource() {
        return (DataSource) dataSources.get(defaultDSName);
    }

    public boolean isDataSource(String name) {
        return (getDataSource(name) != null);
    }

    /**
     * A source with the same name as an existing one replaces it in the map but keeps its original
     * place in the name list. This method notifies listeners before saving, while removeDataSource
     * saves first.
     */
    public void addDataSource(DataSource dataSource) throws IOException {
        if (dataSource.getClassPath().length() == 0) {
            // no user input, lets try and find the jdbc file location
            String driver = dataSource.getDriver();

            // With no class path given, the class path is copied from the first same-driver source
            // met in HashMap order. When several sources use that driver, which one supplies it is
            // not fixed.
            Iterator it = dataSources.values().iterator();
            while (it.hasNext()) {
                DataSource ds = (DataSource) it.next();
                if (ds.getDriver().equals(driver)) {
                    dataSource.setClassPath(ds.getClassPath());
                    break;
                }
            }

        } else {
            // Entries are appended and never removed, so removing a source leaves its jar on the
            // loader.
            classPath.addElement(dataSource.getClassPath());
            // reload the class loader
            initializeClassLoader();
        }

        dataSources.put(dataSource.getName(), dataSource);
        if (!dataSourceNames.contains(dataSource.getName())) {
            dataSourceNames.addElement(dataSource.getName());
        }

        // If there wasn't a previous default, or the newly added datasource is default, then
        // update the default datasource information
        if (defaultDSName != null && !defaultDSName.equals("")) {
            if (dataSource.isDefaultDS()) {
                DataSource ds = (DataSource) dataSources.get(defaultDSName);
                if (ds != null) {
                    ds.setDefault(false);
                }
                defaultDSName = dataSource.getName();
            }
        } else {
            defaultDSName = dataSource.getName();
            dataSource.setDefault(true);
        }

        fireChange(dataSource.getName(), 1, 5);
        writeDataSources();
    }

    public void removeDataSource(String name) throws IOException {
        // An unknown name changes nothing but still rewrites the file.
        DataSource ds = (DataSource) dataSources.remove(name);
        dataSourceNames.removeElement(name);

        // If we removed the default datasource, clear the default name
        if (ds != null && ds.isDefaultDS()) {
            // Only the name is cleared, and no other source is promoted. getDefaultDataSource then
            // returns null until addDataSource sets a new default.
            defaultDSName = "";
        }

        writeDataSources();
        fireChange(name, 2, 5);
    }

    /**
     * Rewrites the whole file from memory, so entries are saved in HashMap order rather than the
     * order of dataSourceNames. Text in the old file outside what this method writes is lost.
     */
    public void writeDataSources() throws IOException {
        File file = new File(filePath);
        if (!file.exists()) {
            file.createNewFile();
        }
        // The stream truncates the existing file, and its UTF-8 encoding matches the XML
        // declaration written next.
        PrintStream os = new PrintStream(file, "UTF-8");

        os.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        os.println("<ds:DataSources xmlns:ds=\"http://perf.example/2006/01/datasource\" " + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
                + "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" "
                + "xsi:schemaLocation=\"http://perf.example/2006/01/datasource datasource.xsd\">");
        os.println("   <!--This Config file can use multi-datasource.");
        os.println("       Name: Name of datasource. If have multi-datasource,please use different name.");
        os.println("       Driver: A JDBC driver is a set of database-specific implementations for the interfaces defined by JDBC.");
        os.println("               Each database vendor has its own specific implementation of the JDBC driver.");
        os.println("               Example: Derby DB is \"org.apache.derby.jdbc.ClientDriver\";");
        os.println("                        Oracle DB is \"oracle.jdbc.driver.OracleDriver\";");
        os.println("       Connection: The database URL.");
        os.println("                   Example: Derby DB is \"jdbc:derby://<host>[:<port>]/<databaseName>\";");
        os.println("                            Oracle DB is \"jdbc:oracle:thin:@//<host>[:<port>]/SID\";");
        os.println("       UserName: The database username.");
        os.println("       Password: The database user's password.");
        os.println("       Default: Default or not.");
        os.println("   -->");

        Iterator it = dataSources.values().iterator();
        while (it.hasNext()) {
            DataSource dTemp = (DataSource) it.next();
            // Each source writes its own element. The encoded credentials and Cipher attribute it
            // emits are what initialize decrypts on the next load.
            dTemp.write(os);
        }

        os.println("</ds:DataSources>");
        os.close();
    }
}
