/*
 * Checks that the ReportDB data source in datasource.xml names a Derby network server on this host
 * at the port given as the sole argument, and that no Derby server already answers there. It
 * reports the outcome only through the process exit code: 0 success, 1 bad arguments or unreadable
 * XML, 2 not a Derby URL, 3 host mismatch, 4 port mismatch, 5 missing file, 6 unparsable URL, 7
 * server already running. Host and port are cut from the connection URL, host names are reduced to
 * their first label on both sides before comparing, and a ping decides the last check.
 */
package com.platform.perf.commons.datasourcetools;

import com.platform.perf.commons.PerfHelper;
import com.platform.perf.commons.util.Logger;
import com.platform.perf.commons.util.LoggerManager;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.derby.drda.NetworkServerControl;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class EmbededDBConfigCheck {
    public static void main(String[] args) {
        String clientHostname = "";
        String clientHost = "";
        String localHost = "";
        String clientPort = "";
        String port = "";
        InetAddress derbyServerAddress = null;
        NetworkServerControl networkServerControl = null;

        Logger logger = LoggerManager.getLogger("embededdbconfigcheck");
        // Exactly one argument is accepted: the port number the Derby server is meant to use.
        if (args.length != 1) {
            System.exit(1);
        }else {
            port = args[0];
        }
        String PERF_CONF_DIR = PerfHelper.getInstance().getPerfConf();
        File dataSourceFile = new File(PERF_CONF_DIR + File.separator
                + "datasource.xml");
        if (!dataSourceFile.exists()) {
            logger.error("[5]: ", "File ", dataSourceFile.toString(),
                    " does not exists.");
            System.exit(5);
        }
        SAXReader reader = new SAXReader();
        try {
            Document document = reader.read(dataSourceFile);
            // Only the DataSource whose Name attribute is ReportDB is checked; its Connection
            // attribute holds the JDBC URL.
            Node node = document
                    .selectSingleNode("//ds:DataSources/ds:DataSource[@Name='ReportDB']");
            String connURL = node.valueOf("@Connection");
            int derbyIndex = connURL.indexOf("jdbc:derby://");
            if (derbyIndex == -1) {
                logger.warn("[2]: ",
                        "The Derby datasource is not defined in datasource.xml.");
                System.exit(2);
            }
            try {
                clientHostname = connURL.substring(derbyIndex + 13,
                        connURL.lastIndexOf(":")).trim();
                logger.debug("Host(datasource.xml): ", clientHostname);
            } catch (RuntimeException e) {
                if (logger.isDebugEnabled()) {
                    e.printStackTrace();
                }
                logger.error("Check ", dataSourceFile.toString(), " failed!");
                System.exit(6);
            }
            try {
                if(clientHostname.matches("d.d.d.d")) {
                clientHost = InetAddress.getByAddress(clientHostname.getBytes()).getCanonicalHostName();
                }
                else {
                    clientHost = InetAddress.getByName(clientHostname).getCanonicalHostName();
                }
                // Only the first label of the canonical name is kept, so "dbhost.corp.local"
                // becomes "dbhost" and matches a local name reported without its domain.
                int i = clientHost.indexOf(".");
                if (i != -1) {
                    clientHost = clientHost.substring(0, i);
                }
                logger.debug("Canonical hostname(datasource.xml): ", clientHost);
            } catch (UnknownHostException e) {
                if (logger.isDebugEnabled()) {
                    e.printStackTrace();
                }
                logger.error("Unknown host: ", clientHostname);
                // If the name cannot be resolved, the configured text is compared as written.
                clientHost = clientHostname;
            }
            try {
                localHost = InetAddress.getLocalHost().getCanonicalHostName();
                int i = localHost.indexOf(".");
                if (i != -1) {
                    localHost = localHost.substring(0, i);
                }
                logger.debug("Canonical hostname: ", localHost);
            } catch (UnknownHostException e) {
                if (logger.isDebugEnabled()) {
                    e.printStackTrace();
                }
                logger.error("Failed to get local host name.");
                // If the local name cannot be found, "localhost" is used, so the host check passes
                // only when the configured host also reduces to "localhost".
                localHost = "localhost";
            }
            try {
                clientPort = connURL.substring(
                        connURL.lastIndexOf(":") + 1,
                        connURL.lastIndexOf("/")).trim();
                logger.debug("Port(datasource.xml): ", clientPort);
                logger.debug("Port: ", port);
            } catch (RuntimeException e) {
                if (logger.isDebugEnabled()) {
                    e.printStackTrace();
                }
                logger.error("Failed to check file: ", dataSourceFile
                        .toString());
                System.exit(6);
            }
            if (!clientHost.equals(localHost)) {
                logger
                        .error("[3]: ",
                                "The host in use does not match the host name defined in datasource.xml.");
                logger.debug(clientHost, "  ", localHost);
                System.exit(3);
            }
            // Ports are compared as text, so "01527" and "1527" count as different.
            if (!clientPort.equals(port)) {
                logger
                        .error("[4]: ",
                                "The port number in use does not match the port number defined in datasource.xml.");
                logger.debug(clientPort, "  ", port);
                System.exit(4);
            }
            try {
                // If this lookup fails, derbyServerAddress stays null and is still passed to
                // NetworkServerControl below.
                derbyServerAddress = InetAddress.getByName(clientHost);
            } catch (UnknownHostException e) {
                if (logger.isDebugEnabled()) {
                    e.printStackTrace();
                }
                logger.error("Unknown host: ", clientHostname);
            }
            int derbyServerPort = Integer.parseInt(port);
            try {
                // a successful ping means another server already holds this host and port
                networkServerControl = new NetworkServerControl(
                        derbyServerAddress, derbyServerPort);
                networkServerControl.ping();
                logger.error("[7]: ", " There is another derby server running on " + clientHost + " and " + port);
                System.exit(7);

            } catch (Exception e) {
                // Reaching this catch is the expected path: no server answered the ping, so the
                // host and port are free and the check falls through to success.
                if (logger.isDebugEnabled()) {
                    e.printStackTrace();
                }
            }
        } catch (DocumentException e) {
            if (logger.isDebugEnabled()) {
                e.printStackTrace();
            }
            logger.error("[1]: ",
                    "Failed to check datasource configuration.");
            System.exit(1);
        }
        // Reached only when every check passed.
        logger.debug("[0]: ", "Succeed!");
        System.exit(0);
    }
}
