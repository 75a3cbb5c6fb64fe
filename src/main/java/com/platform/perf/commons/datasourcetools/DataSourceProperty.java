/*
 * Command-line entry point that adds, edits or removes a named data source through either a GUI
 * frame or a console helper. main parses the arguments with Commons CLI, after convertArgs has
 * turned bare add/edit tokens into options, and settles on one action and one data source name.
 * Remove is carried out and ends the process right away. Add and edit go on to resolve a cipher
 * name through getCipher before the UI starts. getCipher reads lsf.conf and then, if EGO is
 * enabled, ego.conf. The two file scans share the static fields blnLSFEnableEgo,
 * blnlsfConfFileExists and cipherMethod, and getCipher reads them after each scan.
 */
package com.platform.perf.commons.datasourcetools;

import com.platform.perf.commons.datasourcetools.jdbc.DataSources;
import com.platform.perf.commons.util.IOUtil;
import com.platform.perf.commons.util.Logger;
import com.platform.perf.commons.util.LoggerManager;
import com.platform.perf.commons.util.MessageUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JFrame;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class DataSourceProperty {
	
	private static Logger logger = LoggerManager.getLogger(DataSourceProperty.class);
    
	/**
	 * No constant is marked required, so an empty command line parses and falls back to editing
	 * the default data source.
	 */
	private enum CommandLineOption {
		help("h", false, false, "Print help information.", null), 
		console("console", false, false, "Run in console mode.", null),
		add("add", false, true, "Add the specified data source.", "data_source_name"), 
		edit("edit", false, true, "Edit the specified data source.", "data_source_name"),
		remove("remove", false, true, "Remove the specified data source.", "data_source_name");
        
		private String tag;
		private boolean hasArg;
		private String description;
		private boolean required;
		private String name;
        
		CommandLineOption(String tag, boolean required, boolean hasArg, String description, String name) {
			this.tag = tag;
			this.required = required;
			this.hasArg = hasArg;
			this.description = description;
			this.name = name;
		}
        
		/**
		 * For help and console the argument name is null, and hasArg is false, so no argument
		 * placeholder is shown for them in usage.
		 */
		public Option createOption() {
			Option opt = new Option(tag, hasArg, description);
			opt.setArgName(name);
			opt.setRequired(required);
			return opt;
		}
        
		public String getTag() {
			return tag;
		}
	}
    
	private enum Mode {
		console, gui
	}
    
	/**
	 * Becomes false only when lsf.conf sets LSF_ENABLE_EGO to N or n. It stays true when lsf.conf
	 * is absent, so ego.conf is still read in that case.
	 */
	private static boolean blnLSFEnableEgo = true;
	/**
	 * Becomes false when LSF_ENVDIR is unset or lsf.conf is missing; getCipher then skips its
	 * lsf.conf warning.
	 */
	private static boolean blnlsfConfFileExists = true;
	/**
	 * Result shared by both file scans. Each matching line overwrites it, so the last
	 * EGO_EXEC_PASSWORD_CIPHER line in a file wins.
	 */
	private static String cipherMethod=null;
    
	private static MessageUtil msgUtil = I18NMsgHelper.getInstance().getMsgUtil();
    
	/**
	 * Width 78, left pad 2 and description pad 2. The final false turns off the generated usage
	 * line, so only the fixed syntax string heads the list.
	 */
	public static String usage(Options options) {
		HelpFormatter formatter = new HelpFormatter();
		StringWriter buffer = new StringWriter();
		formatter.printHelp(new PrintWriter(buffer), 78,
			"dbconfig [-add <data_source_name> | -edit <data_source_name> | -remove <data_source_name>] [-console] | [-h]",
			"options:", options, 2, 2, "\n", false);
		return buffer.toString();
	}
    
	public static void main(String[] args) {
        
		Options options = createOptions();
        
        
		CommandLineParser parser = new GnuParser();
		CommandLine cmdLine = null;
        
        
		// With no action option the defaults stand: edit the default data source.
		DBConfigHelper.Action action = DBConfigHelper.Action.edit; // add|edit|remove
		Mode mode = null;
		String dsName = DBConfigHelper.DEF_DS_NAME;
        
        
		try {
			cmdLine = parser.parse(options, convertArgs(args));
		} catch (ParseException exp) {
			logger.error(exp.getMessage());         
			System.out.println(usage(options));
			System.exit(-1);               
		}
        
		// if help provided, print usage immediately and exit.
		if (cmdLine.hasOption(CommandLineOption.help.getTag())) {
			System.out.println(usage(options));
			System.exit(0);
		}
        
		// check action and accepted arguments
		if (cmdLine.hasOption(CommandLineOption.add.getTag())) {
			action = DBConfigHelper.Action.add;
			dsName = cmdLine.getOptionValue(CommandLineOption.add.getTag());
			if (dsName == null) {
				System.out.println(usage(options));
				System.exit(-1);
			}
		}
		if (cmdLine.hasOption(CommandLineOption.edit.getTag())) {
			action = DBConfigHelper.Action.edit;
			dsName = cmdLine.getOptionValue(CommandLineOption.edit.getTag());
			// The edit option falls back to the default name when no value comes back.
			if (dsName == null) {
				dsName = DBConfigHelper.DEF_DS_NAME;
			}
		}
		if (cmdLine.hasOption(CommandLineOption.remove.getTag())) {
			action = DBConfigHelper.Action.remove;
			dsName = cmdLine.getOptionValue(CommandLineOption.remove.getTag());
			if (dsName == null) {
				System.out.println(usage(options));
				System.exit(-1);
			}
		}
        
		if (cmdLine.hasOption(CommandLineOption.console.getTag())) {
			mode = Mode.console;
		} else {
			mode = Mode.gui;
		}
        
		// Add stops if the name already exists. Remove finishes here and exits with 0 or -1, so it
		// never reaches the UI. Edit falls through unchecked.
		switch (action) {
		case add:
			if (DataSources.getInstance().getDataSource(dsName) != null) {
				System.out.println(msgUtil.getMessage("DuplicateDatasource"));
				System.exit(-1);
			}
			break;
		case remove:
			try {
				DataSources.getInstance().removeDataSource(dsName);
				System.out.println(msgUtil.getMessage("dbconfig.remove.ok", dsName));
				System.exit(0);
			} catch (Exception ex) {
				System.out.println(msgUtil.getMessage("dbconfig.remove.failed", dsName, ex.getMessage()));
				System.exit(-1);
			}
			break;
		default:
			break;
		}
        
		String cipher = getCipher();
        
		if (mode == Mode.gui) {
			// The frame receives the action as its ordinal, so the order of the
			// DBConfigHelper.Action constants matters to it.
			new DBConfigFrame(new JFrame(), true, action.ordinal(), dsName, cipher).setVisible(true);
		} else {
			try {
				new DBConfigConsole(action, dsName, cipher).execute();
			} catch (Exception ex) {
				System.out.println(ex.getMessage());
				System.exit(-1);
			}
		}
		// Exit code 0 follows whichever UI call returned.
		System.exit(0);
	}
    
	/**
	 * If lsf.conf gives no cipher, ego.conf is read only when EGO is enabled; otherwise null is
	 * returned. If lsf.conf gives a cipher and EGO is enabled, that value is dropped in favour of
	 * ego.conf. Example: lsf.conf with EGO_EXEC_PASSWORD_CIPHER=X and LSF_ENABLE_EGO=N returns X.
	 * The same file without LSF_ENABLE_EGO returns whatever ego.conf holds.
	 */
	private static String getCipher() {
		String cipher = null;
		cipher = getCipherFromLSFConf();
		if (cipher == null) {
			if(blnlsfConfFileExists) {
				logger
						.warn("No cipher was defined in lsf.conf, trying to detect in ego.conf.");
			}
			if (blnLSFEnableEgo) {
				cipher = getCipherFromEGOConf();
			} else {
				logger	.warn("EGO_EXEC_PASSWORD_CIPHER was not defined in lsf.conf, and also LSF_ENABLE_EGO was not defined or not defined as \"Y/y\" in lsf.conf, using default value aes128.");					
			}			
		}else if(blnLSFEnableEgo){
			// Cleared so that an ego.conf without the key yields null rather than the lsf.conf
			// value.
			cipherMethod=null;			
			logger.warn("EGO_EXEC_PASSWORD_CIPHER was defined in lsf.conf, but as LSF_ENABLE_EGO is also Y, so trying to get cipher from ego.conf.");
			cipher = getCipherFromEGOConf();			
		}
		return cipher;
	}
    
	/**
	 * Besides returning the cipher, this scan sets blnLSFEnableEgo and blnlsfConfFileExists, so it
	 * must run before getCipher reads those flags.
	 */
	private static String getCipherFromLSFConf() {
		String line = null;
		String[] parameter = null;
		BufferedReader lsfconfheader = null;
        
        
		//get LSF_ENVDIR value from environment
		String lsf_conf = System.getenv("LSF_ENVDIR");
		if (lsf_conf == null) {
			blnlsfConfFileExists=false;
			logger.debug("LSF_ENVDIR is not set in environment.");
			return null;
		}

		File lsfconffile = new File(lsf_conf + File.separator + "lsf.conf");
		if (!lsfconffile.exists()) {
			blnlsfConfFileExists=false;
			logger.warn(lsfconffile + " does not exist, trying to find ego.conf.");
			return null;
		} else if (!lsfconffile.isFile()) {
			logger.error(lsfconffile + " is not a file, dbconfig exiting.");
			System.exit(1);
		} else {
			if (!lsfconffile.canRead()) {
				logger.error(lsfconffile + " can not be read, dbconfig exiting.");
				System.exit(1);
			}
		}
        
		logger.debug("lsfconffile:" + lsfconffile);
        
		try {
			lsfconfheader = new BufferedReader(new FileReader(lsfconffile));
		} catch (FileNotFoundException e) {
			logger.error(e);
		}
		try {
			line = lsfconfheader.readLine();
		} catch (IOException e) {
			logger.error(e);
		}
        
		while (null != line) {
        
			// Empty lines are skipped here because the charAt(0) check below would throw on them.
			if (line.length() == 0) {
				try {
					line = lsfconfheader.readLine();
				} catch (IOException e) {
					logger.error(e);
				}
				continue;
			}
			// Only a '#' in the first column marks a comment. split with -1 keeps a trailing empty
			// field, so "KEY=" gives an empty value rather than a missing index. "A=b=c" yields
			// the value "b".
			if (line.contains("=") && line.charAt(0) != '#') {
				logger.debug("lines: " + line);
				parameter = line.split("=", -1);
                
				if (parameter[0].trim().equalsIgnoreCase("EGO_EXEC_PASSWORD_CIPHER")) {
					cipherMethod = parameter[1].trim();
					if (logger.isDebugEnabled())
						logger.debug("lsfConf:" + parameter[0] + " = " + parameter[1]);
				}
				// Only N or n disables EGO; any other value leaves the flag untouched.
				if (parameter[0].trim().equalsIgnoreCase("LSF_ENABLE_EGO") && parameter[1].trim().equalsIgnoreCase("N")) {
					blnLSFEnableEgo=false;	
					if (logger.isDebugEnabled())
					logger.debug("lsfConf:" + parameter[0] + " = " + parameter[1]);
				}				
			}
			try {
				line = lsfconfheader.readLine();
			} catch (IOException e) {
				logger.error(e);
			}
		}
		IOUtil.closeQuietly(lsfconfheader);
		return cipherMethod;
	}
    
	/**
	 * Parses the same way as the lsf.conf scan, but reads only the cipher key, from
	 * EGO_CONFDIR/ego.conf. A missing file returns null, and an unusable path exits with 1.
	 */
	private static String getCipherFromEGOConf() {
        
		String line = null;
		String[] parameter = null;
		BufferedReader egoconfheader = null;
		String ego_conf = System.getenv("EGO_CONFDIR");
		File egoconffile = new File(ego_conf + File.separator + "ego.conf");
		if (!egoconffile.exists()) {
			logger.warn(egoconffile + " does not exist, using default value aes128 for EGO_EXEC_PASSWORD_CIPHER.");
			return null;            
		} else if (!egoconffile.isFile()) {
			logger.error(egoconffile + " is not a file, dbconfig exiting.");
			System.exit(1);
		} else {
			if (!egoconffile.canRead()) {
				logger.error(egoconffile + " can not be read, dbconfig exiting.");
				System.exit(1);
			}
		}
		logger.debug("egoconffile:" + egoconffile);
		try {
			egoconfheader = new BufferedReader(new FileReader(egoconffile));
		} catch (FileNotFoundException e) {
			logger.error(e);
		}
		try {
			line = egoconfheader.readLine();
		} catch (IOException e) {
			logger.error(e);
		}
		while (null != line) {            
			if (line.length() == 0) {
				try {
					line = egoconfheader.readLine();
				} catch (IOException e) {
					logger.error(e);
				}
				continue;
			}
			if (line.contains("=") && line.charAt(0) != '#') {
				logger.debug("lines: " + line);
				parameter = line.split("=", -1);
				if (parameter[0].trim().equalsIgnoreCase("EGO_EXEC_PASSWORD_CIPHER")) {
					cipherMethod = parameter[1].trim();
					if (logger.isDebugEnabled())
						logger.debug("egoConf:" + parameter[0] + " = " + parameter[1]);
				}
			}
			try {
				line = egoconfheader.readLine();
			} catch (IOException e) {
				logger.error(e);
			}
		}        
		IOUtil.closeQuietly(egoconfheader);
		return cipherMethod;
	}
    
	private static Options createOptions() {
		Options options = new Options();
		options.addOption(CommandLineOption.add.createOption());
		options.addOption(CommandLineOption.edit.createOption());
		options.addOption(CommandLineOption.remove.createOption());
		options.addOption(CommandLineOption.console.createOption());
		options.addOption(CommandLineOption.help.createOption());
		return options;
	}

	// accept "add" and "edit" without a leading dash
	private static String[] convertArgs(String[] args) {
		// Returns a new array of the same length. Only exact, case-sensitive matches are prefixed,
		// so {add, x} becomes {-add, x}, while remove, console and h still need their dash.
		String[] clone = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			if("add".equals(args[i]) || "edit".equals(args[i])) {
				clone[i] = "-" + args[i];
			} else {				
				clone[i] = args[i];
			}
		}
		return clone;
	}
}
