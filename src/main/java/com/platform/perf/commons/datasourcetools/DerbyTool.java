/*
 * Command-line tool that runs a SQL script against the ReportDB data source. It takes the script
 * path and a log path. run checks which of three tables exist and picks which script ParseSql
 * splits on ';'. It then executes the statements in order, appending SQL error traces to the log.
 * The process exits with 1 for a wrong argument count or no connection, 2 when run returns
 * nonzero, 99 on an exception, and 0 otherwise. isDerby and ping inspect the same data source
 * configuration separately.
 */
package com.platform.perf.commons.datasourcetools;

import com.platform.perf.commons.PerfHelper;
import com.platform.perf.commons.jdbc.DataSourceConfig;
import com.platform.perf.commons.jdbc.DataSourceManager;
import com.platform.perf.commons.jdbc.PerfDataSourceUtil;
import com.platform.perf.commons.util.MessageUtil;
import com.platform.perf.commons.util.cwe.SafeCodeHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.derby.drda.NetworkServerControl;

public class DerbyTool {

	private enum OutputFlag {
		INFO, ERROR
	}

	private static final String DATASOURCE_NAME = "ReportDB";
	private static final String STDOUT_KEY = "STDOUT";
	/**
	 * print writes only when the STDOUT system property equals TRUE in any case; otherwise its
	 * messages are dropped.
	 */
	private static boolean blnStdout = false;

	/*
	 * Table name 3.1
	 */
	private static final String TableName3_1 = "SESSION_ATTRIBUTES";

	/*
	 * Table name 3.2
	 */
	private static final String TableName3_2 = "SESSION_HISTORY";

	/*
	 * table name lsf
	 */
	private static final String TableNameLSF = "LSB_EVENTS";

	/*
	 * table flag 3.1
	 */
	private boolean tbexists3_1 = true;

	/*
	 * table flag 3.2
	 */
	private boolean tbexists3_2 = true;
	
	/*
	 * table flag lsf
	 */
	private boolean tbexistsLSF = true;

	/**
	 * A relative name resolved against the directory of the given script. It is used only when
	 * SESSION_ATTRIBUTES exists but SESSION_HISTORY does not.
	 */
	private String upgradesql = "";
	private ParseSql parsesql = null;
	private ArrayList list = null;

	private static MessageUtil msgUtil = I18NMsgHelper.getInstance()
			.getMsgUtil();

	public static void main(String[] args) throws Exception {

		Locale loc = Locale.getDefault();
		String stdout = SafeCodeHelper.getSafeSystemProperty(STDOUT_KEY);
		if (stdout != null && stdout.equalsIgnoreCase("TRUE")) {
			blnStdout = true;
		}

		if (args == null || args.length != 2) {
			usage();
			System.exit(1);
		}

		DerbyTool dt = new DerbyTool();

		String sqlfile = args[0];
		String logfile = args[1];

		try {
			// The locale is US only while run executes. If run throws, the restore is skipped, but
			// the process exits with 99 anyway.
			Locale.setDefault(Locale.US);
			int ret = dt.run(sqlfile, logfile);
			Locale.setDefault(loc);
			if (ret != 0) {
				// There's something wrong in executing the execute/statement
				System.exit(2);
			}
		} catch (Exception ex) {
			print(ex, OutputFlag.ERROR);
			System.exit(99);
		}

		System.exit(0);
	}

	private static void usage() {
		System.out.println(msgUtil.getMessage("datasource.tools.derbyTool.usage"));
	}

	/**
	 * PERF_CONFDIR is set as a system property before any data source lookup takes place.
	 */
	public DerbyTool() {
		PerfHelper helper = PerfHelper.getInstance();
		System.setProperty("PERF_CONFDIR", helper.getPerfConf());
		parsesql = new ParseSql();
		upgradesql = "."+File.separator+"upgrade_sym_data_3_1_to_3_2.sql";
	}

	/**
	 * True only when a ReportDB config exists and its driver is exactly the Derby client driver.
	 * Any exception prints and returns false.
	 */
	public boolean isDerby() {
		try {
			DataSourceManager manager = PerfDataSourceUtil.getInstance()
					.getDataSourceManager();
			DataSourceConfig config = manager
					.getDataSourceConfig(DATASOURCE_NAME);

			if (config == null) {
				return false;
			}

			if (!config.getDriver()
					.equals("org.apache.derby.jdbc.ClientDriver")) {
				return false;
			}

			return true;
		} catch (Exception ex) {
			print(ex, OutputFlag.ERROR);
			return false;
		}
	}

	public boolean ping() {
		try {
			DataSourceManager manager = PerfDataSourceUtil.getInstance()
					.getDataSourceManager();
			DataSourceConfig config = manager
					.getDataSourceConfig(DATASOURCE_NAME);

			String url = config.getUrl();

			String[] arr = url.split("/");
			if (arr.length != 4) {
				return false;
			}

			arr = arr[2].split(":");
			if (arr.length != 2) {
				return false;
			}

			NetworkServerControl nsc = new NetworkServerControl(InetAddress
					.getByName(arr[0]), Integer.parseInt(arr[1]));

			nsc.ping();
			return true;
		} catch (Exception ex) {
			print(ex, OutputFlag.ERROR);
			return false;
		}

	}

	private int run(String sqlfile, String logfile) throws Exception {
        
		PrintStream ps = null;
		OutputStream os = null;
		int ret = 0;
		if (sqlfile == null || sqlfile.length() == 0) {
			throw new IllegalArgumentException(msgUtil
					.getMessage("perf.parameter.cannot.be.null", "sqlfile"));
		}
        
        
		File file = new File(sqlfile);
		if (!file.exists()) {
			throw new IllegalArgumentException(msgUtil.getMessage(
					"perf.file.does.not.exist", sqlfile));
		}
        
        
		Connection conn = PerfDataSourceUtil.getInstance().getConnection(
				DATASOURCE_NAME);
		// Exits with 1 directly, before the log file is opened.
		if (conn == null) {
			print(msgUtil.getMessage("perf.db.connection.get.error"),
					OutputFlag.ERROR);
			System.exit(1);
		}
        
		// The log is opened in append mode, so repeated runs accumulate errors in one file.
		os = new FileOutputStream(logfile, true);
		ps = new PrintStream(os);
        
		Statement stmt = null;
		String tmpsql = "";
		DatabaseMetaData dbmd = null;
		ResultSet rs = null;
		boolean flag = true;
        
		try {
			dbmd = conn.getMetaData();
        
			/*
			 * check table SESSION_ATTRIBUTES
			 */				
			rs = dbmd
					.getTables(null, null, TableName3_1, new String[] { "TABLE"});		
			if (rs.next()) {
				tbexists3_1 = true;
			} else {
				tbexists3_1 = false;
			}			
			if (rs != null) {
				rs.close();
			}
        
			/*
			 * check table SESSION_HISTORY
			 */
			if(tbexists3_1){
				// SESSION_HISTORY is checked only when SESSION_ATTRIBUTES exists; otherwise
				// tbexists3_2 keeps its value.
				rs = dbmd.getTables(null, null, TableName3_2,
						new String[] { "TABLE" });
				if (rs.next()) {
					tbexists3_2 = true;
				} else {
					tbexists3_2 = false;
				}
			}
			if (rs != null) {
				rs.close();
			}
			
			/*
			 * check table LSB_EVENTS
			 */
			rs = dbmd
			.getTables(null, null, TableNameLSF, new String[] { "TABLE"});				
	        if (rs.next()) {
	            tbexistsLSF = true;
	        } else {
	        	tbexistsLSF = false;
	        }
	        if (rs != null) {
	            rs.close();
	        }
			
		} catch (SQLException e1) {
			e1.printStackTrace();
			throw e1;
		}
        
		/*
		 * no 3.1 tables exist
		 */
		if (!tbexists3_1) {
			parsesql.setFileName(sqlfile);
		} else {
			/*
			 * exists 3.1 tables
			 */
			if (!tbexists3_2) {
				/*
				 * choose 3.1=>3.2 upgrade sql
				 */
				File tmpFile = new File(sqlfile);
				// This is the only branch that swaps scripts; every other combination parses the
				// given file. Example: /x/create.sql with SESSION_ATTRIBUTES present and
				// SESSION_HISTORY absent parses /x/./upgrade_sym_data_3_1_to_3_2.sql.
				File newFile = new File(tmpFile.getParent(),
						upgradesql);
				parsesql.setFileName(newFile.getAbsolutePath());
			} else {
				/*
				 * Exists 3.2 table SESSION_HISTORY, but do not exist lsb_event
				 */
				if(!tbexistsLSF && tbexists3_1 && tbexists3_2){
					/*
					 * choose exists 3.2=>lsf create sql
					 */
					parsesql.setFileName(sqlfile);
				}else{
					/*
					 * all checked tables exist
					 */
					parsesql.setFileName(sqlfile);
				}
			}
		}
        
		/*
		 * parse sql script
		 */
		parsesql.setEndDelimiter(";");
		try {
			list = parsesql.doExcute();
		} catch (IOException ex) {
			ex.printStackTrace();
			throw ex;
		}
        
		try {
			stmt = conn.createStatement();
		} catch (SQLException sql) {
			sql.printStackTrace();
			flag = false;
		}
        
		// Without a Statement no SQL runs; the method returns -1, which main turns into exit 2.
		if (!flag) {
			try {
				if (stmt != null) {
					stmt.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
			}
			return -1; // in case that we can't get connection/statement. Unlike update sql execution error.
		}
		int retcode = 0;
		int size = list.size();
		for (int i = 0; i < size; i++) {
			tmpsql = (String) list.get(i);
			try {
				// An error whose message contains "already exists" is logged and skipped, so the
				// script can run again over existing objects. Any other error stops the loop with
				// ret -1.
				retcode = stmt.executeUpdate(tmpsql);
			} catch (SQLException e) {
				e.printStackTrace(ps);
				if (e.getMessage().indexOf("already exists") > -1) {
					flag = true;
				} else {
					flag = false;
					ret = -1;
				}
			}
			if (!flag) {
				break;
			}
		} // endfor
        
		/*
		 * close resource
		 */
		try {
			// Only SQLException is swallowed here; an IOException from closing the log stream
			// propagates to main.
			if (stmt != null) {
				stmt.close();
			}
			if (conn != null) {
				conn.close();
			}
			if(ps!= null) {
				ps.close();
			}
			if(os != null) {
				os.close();
			}
		} catch (SQLException e) {
		}
		return ret;
	}

	private static void print(Object obj, OutputFlag flag) {
		if (blnStdout) {
			if (flag == OutputFlag.ERROR) {
				System.err.println(obj);
			} else {
				System.out.println(obj);
			}
		}
	}
}
