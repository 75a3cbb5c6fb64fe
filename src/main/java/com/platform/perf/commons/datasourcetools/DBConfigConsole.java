package com.platform.perf.commons.datasourcetools;

import com.platform.perf.commons.datasourcetools.jdbc.DataSource;
import com.platform.perf.commons.datasourcetools.jdbc.DataSources;
import com.platform.perf.commons.util.Logger;
import com.platform.perf.commons.util.LoggerManager;
import com.platform.perf.commons.util.MessageUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Configures a datasource from the command line.
 */
public class DBConfigConsole {
	private static MessageUtil msgUtil = I18NMsgHelper.getInstance().getMsgUtil();
	private static Pattern pattern = Pattern.compile("^jdbc:(\\w+):");
	private static int DEF_MAX_CONN = 30;
	private static Logger logger = LoggerManager.getLogger(DBConfigConsole.class);

	/**
	 * Datasource name.
	 */
	private String dsName = "";
	/**
	 * The User ID.
	 */
	private String userID = "";
	/**
	 * The password.
	 */
	private String password = "";
	/**
	 * The driver class.
	 */
	private String driverClass = "";
	/**
	 * The URL.
	 */
	private String url = "";
	/**
	 * Max number of active connections (string).
	 */
	private String maxActive = "";
	private String cipher = "";
	private DBConfigHelper.Action action;
	
	protected enum FinishOption {
		WRONG_INPUT,
		TEST,
		SAVE,
		REDISPLAY,
		CANCEL;
		
		public static FinishOption valueOf(int option) {
			FinishOption value;
			try {
				// Any index outside the declared constants, including negative ones, throws and is
				// mapped to WRONG_INPUT, so callers never see an exception. Index 0 is itself
				// WRONG_INPUT, so a typed 0 is rejected like garbage.
				value = values()[option];
			} catch (Exception ex) {
				value = WRONG_INPUT;
			}
			return value;
		}
	}
	
	protected enum RetryOption {
		WRONG_INPUT,
		RETRY,
		CANCEL;
		
		public static RetryOption valueOf(int option) {
			RetryOption value;
			try {
				// As in FinishOption, an out-of-range index becomes WRONG_INPUT instead of
				// throwing; 1 means RETRY and 2 means CANCEL.
				value = values()[option];
			} catch (Exception ex) {
				value = WRONG_INPUT;
			}
			return value;
		}
	}

	/**
	 * Constructor.
	 * @param action
	 */
	public DBConfigConsole(DBConfigHelper.Action action, String dsName, String cipher) {
		this.action = action;
		setDsName(dsName);
		setCipher(cipher);
	}

	/**
	 * Loads the defined drivers and populates fields based on any existing Datasources defined in
	 * datasource.xml
	 * @throws Exception
	 */
	private void parseExistingConf() throws Exception {
		// Get Defined drivers and populate the driver list
		Properties drivers = DataSources.getInstance().getDriverDefinitions();
		// With no driver definitions the selection menu would have nothing to offer, so setup
		// stops here with a localized error.
		if (drivers.size() == 0) {
			throw new Exception(msgUtil.getMessage("datasource.tools.noDriverFound"));
		}
		
		for (Map.Entry<Object, Object> entry : drivers.entrySet()) {
			boolean foundDriver = true;
			try {
				// Only probes whether the class is already loadable; a driver that fails here is
				// still listed, without the star, and later prompts for a classpath.
				Class.forName(entry.getKey().toString());
			} catch (Exception ex) {
				foundDriver = false;
			}
			definedDrivers.add(new DriverDefinition(entry.getKey().toString(), entry.getValue().toString(), foundDriver));
		}
		
		DataSource datasource = null;
		//If DEFAULT_DATASOURCE name is passed in default datasource
		if (DBConfigHelper.DEF_DS_NAME.equals(dsName)) {
			// The default datasource is edited under its real name, so later lookups by dsName
			// find it.
			datasource = DataSources.getInstance().getDefaultDataSource();
			if (datasource != null) {
				dsName = datasource.getName();
			} else {
				/* Just say there is one (when there is none) - in case they want to assign a different name, its
				 * still the default but with a different name...
				 */
				action = DBConfigHelper.Action.add;
				// No default exists yet, so the flow switches to adding one under a fixed name.
				dsName = "ReportDB";
			}
		} else {
			//Else look up the named datasource in datasource.xml to populate the fields
			datasource = DataSources.getInstance().getDataSource(dsName);	
			if (datasource == null) {
				//If name passed in does not exist the user wants to add the new datasource name
				action = DBConfigHelper.Action.add;
			}
		}
		
		//If datasource is not null we are editing one so populate the existing information 
		if (datasource != null) {
			setUserID(datasource.getUserName());
			setPassword(datasource.getPassword());
			setDriver(datasource.getDriver());
			setUrl(datasource.getConnection());
			setMaxActive(datasource.getMaxActive());
		}
	}
	
	/**
	 * Prompts for each field in turn; pressing Enter keeps the value shown in brackets. Fields
	 * already filled by parseExistingConf act as the defaults.
	 */
	private void getInputs(Scanner scanner) throws Exception {
		System.out.println(msgUtil.getMessage("dbconfig.console.title"));
		System.out.println();
		System.out.print(msgUtil.getMessage("DataSourceName"));
		System.out.print(" ");
		System.out.println(dsName);
		System.out.flush();
		
		System.out.println();
		System.out.print(msgUtil.getMessage("DataSourceUserID"));
		System.out.print(" " + (userID.length() > 0 ? "[" + userID + "] " : ""));
		System.out.flush();
		String tmp = scanner.nextLine().trim();
		if (tmp.length() > 0) {
			userID = tmp;
		}
		

		System.out.println();
		System.out.print(msgUtil.getMessage("DataSourcePassword"));
		System.out.print(" ");
		// Shows one star per character of the current password, so its length is visible but not
		// its text.
		if (password.length() > 0) {
			System.out.print("[");
			for (int i = 0; i < password.length(); i++) {
				System.out.print("*");
			}
			System.out.print("] ");
		}
		System.out.flush();
		tmp = scanner.nextLine().trim();
		if (tmp.length() > 0) {
			password = tmp;
		}
			
		int driverIdx = -1;
		while (true) {
			System.out.println();
			System.out.println(msgUtil.getMessage("dbconfig.jdbc.class.title"));
			int index = 0;
			int defaultDriver = 0;
			for (DriverDefinition driver : definedDrivers) {
				System.out.print("  " + index + " - ");
				System.out.print(driver.getClazz());
				// A trailing star marks drivers that were already loadable when the list was
				// built.
				System.out.println(driver.isFoundDriver() ? "*" : "");
				if (driver.getClazz().equals(driverClass)) {
					defaultDriver = index;
				}
				index++;
			}
			// The highest valid choice is definedDrivers.size(), one past the last listed entry,
			// which means typing a custom class name.
			System.out.print(msgUtil.getMessage("dbconfig.select.driver", definedDrivers.size(), "[" + defaultDriver + "] "));
			System.out.flush();
			tmp = scanner.nextLine().trim();
			if (tmp.length() > 0) {
				try {
					// A parse failure leaves driverIdx at its previous value, which is -1 on the
					// first pass and fails the range check.
					driverIdx = Integer.parseInt(tmp);
				} catch (Exception ex) {
					// invalid index. let the checking code catch it.
				}
			} else {
				driverIdx = defaultDriver;
			}
			// The upper bound is inclusive of size() on purpose, to allow the custom-driver entry
			// handled just below.
			if ((driverIdx < 0) || (driverIdx > definedDrivers.size())) {
				System.out.println();
				System.out.println(msgUtil.getMessage("dbconfig.invalid.input"));
				System.out.flush();
				continue;
			}
			
			if (driverIdx == definedDrivers.size()) {
				System.out.println();
				System.out.print(msgUtil.getMessage("dbconfig.jdbc.class.title"));
				System.out.flush();
				tmp = scanner.nextLine().trim();
				boolean foundDriver = DBConfigHelper.registerDriver(tmp, null) != null;
				// Appending the typed class makes definedDrivers.get(driverIdx) valid for the
				// custom entry in the loop below, because driverIdx equals the old size.
				definedDrivers.add(new DriverDefinition(tmp, "", foundDriver));
				driverClass = tmp;
			} else {
				driverClass = definedDrivers.get(driverIdx).getClazz();
			}

			// Repeats until the driver class loads, either already or from the path the user
			// types; there is no way out other than a loadable driver.
			while (true) {
				boolean foundDriver = definedDrivers.get(driverIdx).isFoundDriver();
				if (foundDriver) {
					// A preloaded driver needs no extra jar, so any path from an earlier pass is
					// cleared.
					driverPath = "";
				} else {
					foundDriver = DBConfigHelper.registerDriver(driverClass, driverPath) != null;
				}
				if (foundDriver) {
					String urlTemp = definedDrivers.get(driverIdx).getUrl();
					Matcher matcher = pattern.matcher(urlTemp);
					String dbTemp = (matcher.find() ? matcher.group(1) : "");
					matcher = pattern.matcher(url);
					String dbDefault = (matcher.find() ? matcher.group(1) : "");
					// Uses the bracketed current URL as the default only when it has the same jdbc
					// subprotocol as the driver's template. For example, "jdbc:mysql:" in both
					// gives "[url]"; otherwise the template is shown in parentheses as a hint.
					tmp = dbDefault.equals(dbTemp) ? "[" + url + "]" : "(" + urlTemp + ")";
					System.out.println();
					System.out.print(msgUtil.getMessage("dbconfig.url.title", tmp));
					System.out.flush();
					tmp = scanner.nextLine().trim();
					if (tmp.length() > 0) {
						url = tmp;
						// A driver with no template URL remembers the first URL typed for it, for
						// the rest of this run only.
						if (urlTemp.length() == 0) {
							definedDrivers.get(driverIdx).setUrl(tmp);
						}
					} else if ((url == null) || (url.length() == 0) || ((urlTemp.length() > 0) && !dbDefault.equals(dbTemp))) {
						// An empty answer with no current URL, or with one of another database type
						// than the driver's template shown, falls back to that template.
						url = urlTemp;
					}
		        	break;
				} else {
					System.out.println();
					System.out.print(msgUtil.getMessage("dbconfig.askForClassPath"));
					System.out.flush();
					driverPath = scanner.nextLine().trim();
				}
			}
			
			
			while (true) {
				String defMaxActive = maxActive.length() > 0 ? maxActive : String.valueOf(DEF_MAX_CONN);
				System.out.println();
				System.out.print(msgUtil.getMessage("dbconfig.conn.max", defMaxActive));
				int tmpMaxConn = -1;
				tmp = scanner.nextLine().trim();
				if (tmp.length() > 0) {
					try {
						tmpMaxConn = Integer.parseInt(tmp);
					} catch (Exception ex) {
						// invalid value. let the checking code catch it.
					}
				} else {
					try {
						tmpMaxConn = Integer.parseInt(defMaxActive);
					} catch (Exception ex) {
						// invalid value. let the checking code catch it.
					}
				}
				// Accepts 1 to 10000 only; unparsable input stays -1 and is rejected, and the loop
				// asks again.
				if ((tmpMaxConn <= 0) || (tmpMaxConn > 10000)) {
					System.out.println(msgUtil.getMessage("MaxConnNum"));
					continue;
				}
				maxActive = String.valueOf(tmpMaxConn);
				break;
			}
			
			break;
		}
	}

	/**
	 * Runs the interactive session: fill in the fields, then repeatedly choose test, save,
	 * redisplay or cancel, and on save retry the write until it succeeds or the user cancels.
	 */
	public void execute() throws Exception {
		Scanner scanner = new Scanner(System.in);
		boolean save = true;
		boolean done = false;

		try {	
			FinishOption finishOption = FinishOption.REDISPLAY;
			parseExistingConf();
			// A remove action skips both prompting and the menu. save stays true, and the save
			// switch removes the datasource.
			while (!done && (action != DBConfigHelper.Action.remove)) {
				switch (finishOption) {
				case REDISPLAY:
					getInputs(scanner);
					break;
				case TEST:
					try {
						DBConfigHelper.testInputs(dsName, userID, password, driverClass, url, driverPath);
						System.out.println();
						System.out.println(msgUtil.getMessage("dbconfig.test.ok"));
						System.out.flush();
					} catch (Exception ex) {
						System.out.println();
						System.out.println(msgUtil.getMessage("dbconfig.test.failed", ex.getMessage()));
						System.out.flush();
						logger.error(msgUtil.getMessage("dbconfig.test.failed", ""), ex);
					}
					break;
				case SAVE:
					done = true;
					save = true;
					break;
				case CANCEL:
					done = true;
					save = false;
					break;
				}
				
				if (!done) {
					System.out.println();
					System.out.print(msgUtil.getMessage("dbconfig.saveAndExit"));
					System.out.flush();
					String tmp = scanner.nextLine().trim();
					try {
						if (tmp.length() > 0) {
							finishOption = FinishOption.valueOf(Integer.parseInt(tmp));
						} else {
							// An empty answer at the menu runs a test.
							finishOption = FinishOption.TEST;
						}
					} catch (Exception ex) {
						finishOption = FinishOption.WRONG_INPUT;
					}
					// WRONG_INPUT falls through the switch untouched on the next pass, so the menu
					// is simply shown again.
					if (finishOption == FinishOption.WRONG_INPUT) {
						System.out.println();
						System.out.println(msgUtil.getMessage("dbconfig.invalid.input"));
						System.out.flush();
					}
				}
			}
			
			if (!save) {
				System.out.println();
				System.out.println(msgUtil.getMessage("dbconfig.cancel"));
				System.out.flush();
				return;
			}
			
			done = false;
			while (!done) {
				try {
					switch (action) {
					case add:
						DBConfigHelper.addDataSource(dsName, userID, password, driverClass, url, maxActive, cipher, driverPath);
						break;
					case edit:
						DBConfigHelper.editDataSource(dsName, userID, password, driverClass, url, maxActive, cipher, driverPath);
						break;
					case remove:
						DataSources.getInstance().removeDataSource(dsName);
						break;
					}
					System.out.println();
					System.out.println(msgUtil.getMessage("dbconfig.save.ok"));
					System.out.flush();
					return;
				} catch (Exception ex) {
					System.out.println();
					System.out.println(msgUtil.getMessage("dbconfig.save.failed", ex.getMessage()));
					System.out.flush();
					
					RetryOption retryOption;
					while(true) {
						System.out.println();
						System.out.print(msgUtil.getMessage("dbconfig.retry"));
						System.out.flush();
						String tmp = scanner.nextLine().trim();
						retryOption = RetryOption.WRONG_INPUT;
						try {
							if (tmp.length() > 0) {
								retryOption = RetryOption.valueOf(Integer.parseInt(tmp));
							} else {
								// An empty answer at the retry prompt means retry.
								retryOption = RetryOption.RETRY;
							}
						} catch (Exception ex1) {
							retryOption = RetryOption.WRONG_INPUT;
						}
						if (retryOption != RetryOption.WRONG_INPUT) {
							break;
						}
						
						System.out.println();
						System.out.println(msgUtil.getMessage("dbconfig.invalid.input"));
						System.out.flush();
					}
					
					if (retryOption == RetryOption.CANCEL) {
						done = true;
					}
				}
			}	
		} finally {
			// Closing the Scanner also closes System.in, so it cannot be read again in this
			// process.
			scanner.close();
			scanner = null;
		}
	}

	/**
	 * Set the Datasource Name.
	 * @param dsName The Datasource Name.
	 */
	public void setDsName(String dsName) {
		this.dsName = dsName == null ? "" : dsName;
	}

	/**
	 * Set the User ID.
	 * @param userID The User ID.
	 */
	public void setUserID(String userID) {
		this.userID = userID == null ? "" : userID;
	}

	/**
	 * Set the password.
	 * @param password The password.
	 */
	public void setPassword(String password) {
		this.password = password == null ? "" : password;
	}

	/**
	 * Set the driver class.
	 * @param driver  driver class.
	 */
	public void setDriver(String driver) {
		this.driverClass = driver == null ? "" : driver;
	}

	/**
	 * Set the connection URL.
	 * @param url The connection URL.
	 */
	public void setUrl(String url) {
		this.url = url == null ? "" : url;
	}

	/**
	 * Set the max active connections.
	 * @param maxActive The max active connections.
	 */
	public void setMaxActive(String maxActive) {
		this.maxActive = maxActive == null ? "" : maxActive;
	}

	public void setCipher(String cipher) {
		this.cipher = cipher == null ? "" : cipher;
	}
	
	private String driverPath = "";
	
	private ArrayList<DriverDefinition> definedDrivers = new ArrayList<DriverDefinition>();
	
	protected class DriverDefinition {
		private String clazz;
		private String url;
		private boolean foundDriver;
		
		public DriverDefinition(String clazz, String url, boolean foundDriver) {
			setClazz(clazz);
			setUrl(url);
			this.foundDriver = foundDriver;
		}

		/**
		 * @return the clazz
		 */
		public String getClazz() {
			return clazz;
		}

		/**
		 * @param clazz the clazz to set
		 */
		public void setClazz(String clazz) {
			this.clazz = clazz == null ? "" : clazz;
		}

		/**
		 * @return the url
		 */
		public String getUrl() {
			return url;
		}

		/**
		 * @param url the url to set
		 */
		public void setUrl(String url) {
			this.url = url == null ? "" : url;
		}

		/**
		 * @return the foundDriver
		 */
		public boolean isFoundDriver() {
			return foundDriver;
		}

		/**
		 * @param foundDriver the foundDriver to set
		 */
		public void setFoundDriver(boolean foundDriver) {
			this.foundDriver = foundDriver;
		}
	}
}
