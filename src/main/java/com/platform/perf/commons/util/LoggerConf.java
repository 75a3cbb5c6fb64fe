/*
 * Configuration bean holding a status string and an array of rolling file appender settings;
 * status starts empty and appenders start as null.
 */
package com.platform.perf.commons.util;

public class LoggerConf {
    private String status = "";
    private RollingFileAppenderConf[] appenders = null;
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public RollingFileAppenderConf[] getAppenders() {
		return appenders;
	}
	public void setAppenders(RollingFileAppenderConf[] appenders) {
		this.appenders = appenders;
	}
}
