/*
 * Finds the addresses of the Vertica nodes and passes them, joined with commas, to a connection
 * pool as the BackupServerNode connection property. getNodeList first reads nodelist.vertica in
 * the same directory as the datasource file. If that file is missing or has no usable line, it
 * runs a query on the nodes table over a separate JDBC connection. Addresses obtained from the
 * database are written back to the file, so later calls read them from the file instead. handle
 * connects these steps, and getBackupServerString builds the joined value.
 */
package com.platform.perf.commons.datasourcetools;

import com.platform.perf.commons.util.IOUtil;
import com.platform.perf.commons.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;

public class VerticaBackupServerHandler {
	public static final String NODE_LIST_FILE = "nodelist.vertica";
	public static final String NODE_LIST_SQL = "select node_name,node_state,node_address,export_address from nodes;";
	public static final String NODE_FIELD = "export_address";
	public static final String PROP_NAME = "BackupServerNode"; 
	
	/**
	 * datasource must be a BasicDataSource, otherwise the cast throws ClassCastException. When no
	 * node is found, the property is set to an empty string.
	 */
	public static StringBuffer handle(Logger logger, DataSource datasource, String datasourcePath, String username, String password, String driver, String url){
		
		List<String> nodelist = getNodeList(logger, datasourcePath, username, password, driver, url);
		StringBuffer nodelistBuffer = new StringBuffer("");
		if (nodelist.size() > 0){
			nodelistBuffer = getBackupServerString( nodelist );
		}
		((BasicDataSource)datasource).addConnectionProperty(PROP_NAME, nodelistBuffer.toString());
		return nodelistBuffer;
		
	}
	
	/**
	 * Returns the nodes in file or query order. The list is empty when neither source gives a
	 * usable entry, and in that case the file is not created.
	 */
	public static List<String> getNodeList(Logger logger, String datasourcePath, String username, String password, String driver, String url){

		File datasourceFile = new File(datasourcePath);
		String nodelistDir = datasourceFile.getParent();
		// The file sits next to the datasource file, for example /x/ds.xml gives
		// /x/nodelist.vertica.
		String nodelistFilePath = nodelistDir + File.separator + NODE_LIST_FILE;
		File nodelistFile = new File(nodelistFilePath);
		List<String> nodelist = new ArrayList<String>();
		boolean loadNodeListFromURL = true;
		
		if (nodelistFile.exists()){
			BufferedReader reader = null;
			try{
				reader = new BufferedReader(new FileReader(nodelistFile));
				String node = reader.readLine();
				while(node != null){
					if (isValidNodeString(node)){
						nodelist.add(node);
						logger.debug("Find and insert a vertica node address from file : " + node);
					}
					node = reader.readLine();
				}
				reader.close();
			} catch (FileNotFoundException e) { 
				logger.error("node file not found " + e.getMessage());
                e.printStackTrace(); 
            } catch (IOException e) { 
            	logger.error("Read node from nodelist.vertica file error: " + e.getMessage());
                e.printStackTrace(); 
            } finally {
                IOUtil.closeQuietly(reader);
            };
            // A file that exists but holds only blank lines counts as empty, so the code falls
            // back to the query.
            loadNodeListFromURL = (nodelist.size() == 0);
		}
		
		if (loadNodeListFromURL){
			System.out.println(" loadNodeListFromURL");
			Properties tempProp = new Properties();
			tempProp.put("user", username);
			tempProp.put("password", password);
			
			Connection tempConn = null;
			try{
				// Loading the driver class registers it with DriverManager before getConnection is
				// called.
				Class.forName(driver).newInstance();	
				tempConn = DriverManager.getConnection(url,tempProp);
				Statement tempStmt = tempConn.createStatement();
				ResultSet tempRs = tempStmt.executeQuery(NODE_LIST_SQL);
				while(tempRs.next()){
					// As with file entries, a null or blank value is skipped.
					String node = tempRs.getString(NODE_FIELD);
					if (isValidNodeString(node)){
						nodelist.add(node);
						logger.debug("Find and insert a vertica node address from sql : " + node);
					}
				}
			} catch (Exception e) {
				logger.error("Read node from DB via SQL error: " + e.getMessage());
				e.printStackTrace(); 
            } finally {
				// closing the connection closes its statement and result set
				if (tempConn != null) {
					try {
						tempConn.close();
					} catch (SQLException e) {
					}
				}
            }
		}
		
		if (nodelist.size() == 0){
			logger.error("Can't get vertica node list. no vertica node list file and no data from sql.  ");
			return nodelist;
		}
		
		try{
			// The file is created empty before any write. When the list came from the file, this
			// step does nothing because the file already exists.
			if (!nodelistFile.exists()){
				nodelistFile.createNewFile();
			}
		} catch (Exception e) {
			logger.error("Create vertica nodelist file error: " + e.getMessage());
			e.printStackTrace(); 
        }
		
		// The file is rewritten only with addresses from the query. Lines read from the file are
		// never written back, so the file stays as it was.
		if (loadNodeListFromURL){
			FileWriter fw = null;
			try{
				fw = new FileWriter(nodelistFile);
				for(String node : nodelist){
					fw.write(node + "\n");
				}
				fw.flush();
				fw.close();
			}  catch (IOException e) { 
            	logger.error("Write vertica nodelist file error: " + e.getMessage());
                e.printStackTrace(); 
			} finally {
				IOUtil.closeQuietly(fw);
			}
			
		}
		
		return nodelist;
	}
	
	/**
	 * Joins entries with single commas and no spaces, for example ["n1","n2"] gives "n1,n2". An
	 * empty list gives an empty buffer.
	 */
	public static StringBuffer getBackupServerString(List<String> nodelist){
		StringBuffer backupServerString = new StringBuffer();
		boolean appended = false;
		for (String node: nodelist){
			if (appended){
				backupServerString.append(",");
			}
			backupServerString.append(node);
			appended = true;
		}
		return backupServerString;
	}
	
	/**
	 * Rejects null and text that is empty or only whitespace. Other text is accepted as it is and
	 * is not trimmed.
	 */
	public static boolean isValidNodeString(String text){
		if ( text == null){
			return false;
		}
		
		if ( text.trim().length() == 0){
			return false;
		}
		
		return true;
		
	}
}
