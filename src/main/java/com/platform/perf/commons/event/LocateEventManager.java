/*
 * Finds the host and port of the active event manager, preferring the EVENT_MANAGER_CONF table and
 * falling back to a properties file in the perf work directory. A successful table lookup rewrites
 * that file, so it holds the last pair the database returned. Data source or connection failures,
 * and an active row with a blank host or port, read the file instead. Results are two-element
 * arrays of host then port, or null when nothing usable is found.
 */
package com.platform.perf.commons.event;

import com.platform.perf.commons.PerfHelper;
import com.platform.perf.commons.jdbc.PerfDataSourceUtil;
import com.platform.perf.commons.util.Logger;
import com.platform.perf.commons.util.LoggerManager;
import com.platform.perf.commons.util.cwe.CWESafeFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * return PIEM's host and port
 * host
 * port
 * 
 *
 */

public class LocateEventManager {
  private final String cachedFileName = "loceventmgr.runtime";
  private PerfDataSourceUtil perfDataSourceUtil = null;
  private String perfWork = null;
  private String evtCachedFilePath = null; //location of file
  
  private final String HOST_KEY = "PIEM_HOST";
  private final String PORT_KEY = "PIEM_PORT";
  
  private Logger logger = null;
  
  public LocateEventManager(Logger logger) {
    this.logger = logger;
    this.perfWork = PerfHelper.getInstance().getPerfWork();
    // The cache file sits directly in the perf work directory, for example
    // <work>/loceventmgr.runtime.
    evtCachedFilePath = perfWork + File.separator + cachedFileName;
  } //LocateEventManager
  
  private String[] loadCachedFile() {
  	String[] retarr = null;
  	String evtHostName = null;
  	String evtHostPort = null;
  	
  	Properties props = new Properties();
    // A missing file leaves props empty, so the method returns null below.
    if (CWESafeFile.fileExists(evtCachedFilePath)) {
      FileInputStream fis = null;
      try {
      	fis = new FileInputStream(evtCachedFilePath);
        props.load(fis);
      } catch (FileNotFoundException e) {
      } catch (IOException e1) {
      	logger.error(e1);
      } finally {
      	if (fis != null) {
          try {
            fis.close();
            fis = null;
          } catch (IOException e) {
            fis = null;
          }
        }
      }
    }
    
    evtHostName = props.getProperty(this.HOST_KEY);
    evtHostPort = props.getProperty(this.PORT_KEY);
    
    // Both values must be present and non-empty; a file holding only a host yields null.
    if(evtHostName != null && !evtHostName.equals("") &&
    		evtHostPort != null &&  !evtHostPort.equals("")) {
    	retarr = new String[2];
    	retarr[0] = evtHostName;
    	retarr[1] = evtHostPort;
    }
    return retarr;
  } //loadCachedFile
  
  /**
   * Expects evtParams as host then port; Properties.store replaces the whole file, and write
   * errors are only logged, so the caller still gets its result.
   */
  private void saveCachedFile(String[] evtParams) {
  	FileOutputStream fos = null;
  	Properties props = new Properties();
  	props.put(HOST_KEY, evtParams[0]);
  	props.put(PORT_KEY, evtParams[1]);
  	try {
        fos = new FileOutputStream(evtCachedFilePath);
        props.store(fos, "");
    } catch (IOException e) {
      logger.error(e);
    } finally {
      if (fos != null) {
        try {
          fos.close();
          fos = null;
        } catch (IOException e) {
          fos = null;
        }
      }
	}
  } //saveCachedFile

  public String[] getEventLocate() {
  	String[] retarr = null;
  	String evtHostName = null;
  	String evtHostPort = null;
    try
    {
      perfDataSourceUtil = PerfDataSourceUtil.getInstance();
      // An ELASTICSEARCH default data source returns null at once, without consulting the cache
      // file.
      if(perfDataSourceUtil.getDefultDatasourceType().equalsIgnoreCase("ELASTICSEARCH")){
      	    return null;
      }
    }
    catch(Exception e) {
      // If the data source itself cannot be obtained, the cached pair is the only source.
      logger.error(e);
      retarr = loadCachedFile();
      return retarr;
    }

    Connection conn = null;
    try {
      conn = perfDataSourceUtil.getConnection();
    } catch (SQLException e) {
      logger.error(e); //log the exception and fall back to the cached file
      retarr = loadCachedFile();
      return retarr;
    }

    // A null connection returns null directly; unlike a connection exception, it does not fall
    // back to the cache.
    if(null == conn)
    {
      return retarr;
    }

    Statement stmt = null;
    ResultSet rs = null;

    try {
      stmt = conn.createStatement ();
      rs = stmt.executeQuery ("select * from EVENT_MANAGER_CONF where EVENT_MGR_ACTIVE = 'Y'");
      // Only the first row is used if several are marked 'Y'.
      if (rs.next()) {
        evtHostName = rs.getString("EVENT_MGR_HOST");
        evtHostPort = rs.getString("EVENT_MGR_PORT");
      }
    } catch(Exception  sql) {
    	// Any query failure goes to the cache without logging; the finally block still closes rs,
    	// stmt and conn before this return completes.
    	retarr = loadCachedFile();    
        return retarr;
    } finally
    {
      if(null != rs)
      {
        try
        {
          rs.close();
          rs = null;
        }
        catch(SQLException e)
        {
          rs = null;
        }
      }

      if(null != stmt)
      {
        try
        {
          stmt.close();
        }
        catch(SQLException e)
        {
          stmt = null;
        }
      }

      if(null != conn)
      {
        try
        {
          conn.close();
        }
        catch(SQLException e)
        {
          conn = null;
        }
      }
    }

    // A fresh pair from the table is written to the cache for later failures; no active row, or a
    // blank column, reads the cache instead.
    if(evtHostName != null && !evtHostName.equals("") &&
    		evtHostPort != null && !evtHostPort.equals("")) {
    	retarr = new String[2];
    	retarr[0] = evtHostName;
    	retarr[1] = evtHostPort;
    	saveCachedFile(retarr);
    } else { 
    	retarr = loadCachedFile();
    }
    return retarr;
  }//getEventLocate()

  
  public static void main(String[] args) {
  	LocateEventManager locateEvtMgr = new LocateEventManager(LoggerManager.getLogger(LocateEventManager.class));
      // Prints host;port and exits 0, or an empty line and exits 1.
      String[] evtParams = locateEvtMgr.getEventLocate();
      if(evtParams == null) {
		    System.out.println("");
		    System.exit(1);
      }
      System.out.println(evtParams[0]+";"+evtParams[1]);
      System.exit(0);
      
  } //main
   
} //LocateEventManager
