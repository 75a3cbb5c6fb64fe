/*
 * Prints command-line usage for the Options stored under the "options" key, with a localized usage
 * line and an empty header and footer.
 */
package com.platform.perf.commons.util.checksum;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;

public class HelpCommand extends Command {

	private Map<String,Object> args =new HashMap<String,Object>();

	public String execute() {
		// The caller must put "options" before execute, or there is nothing to format.
		Options options=(Options)args.get("options");
		final String USAGE=messageUtil.getMessage("perf.checksum.usage.info");
		final String FOOTER="";

		HelpFormatter helpFormatter = new HelpFormatter();
        helpFormatter.printHelp(USAGE, "", options, FOOTER);
        return "";
	}

	public void putValue(String key, Object value) {
		args.put(key, value);
	}

	public Object getValue(String key) {
		return args.get(key);
	}

}
