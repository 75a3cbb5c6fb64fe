/*
 * Base for the checksum tool's commands. Each receives its inputs as keyed values through putValue
 * before execute runs. At construction it gets a logger for its concrete class and the shared
 * message source.
 */
package com.platform.perf.commons.util.checksum;

import com.platform.perf.commons.util.Logger;
import com.platform.perf.commons.util.LoggerManager;
import com.platform.perf.commons.util.MessageUtil;
import com.platform.perf.dataloader.Helper;

public abstract class Command {

	public static final String PROPERTY_SEPERATOR="=";
	public static final String LINE_SEPARATOR=System.getProperty("line.separator", "\n");

	public static final String COMMON_SEPARATOR="##################### ";

	protected MessageUtil messageUtil;

	protected Logger logger;

	public Command(){
		logger =LoggerManager.getLogger(this.getClass());
		messageUtil=Helper.getInstance().getMessageUtil();
	}

	public abstract String execute();
	public abstract void putValue(String key,Object value);
	public abstract Object getValue(String key);
}
