/*
 * Declares the event logging contract: init, three logEvent overloads that differ in taking a
 * state and a Logger, and close. Severity codes run from FATAL at 0 to DEBUG at 5.
 */
package com.platform.perf.commons.event;

import com.platform.perf.commons.util.Logger;

public interface IEventLogger {
	public final static int FATAL = 0;
	public final static int ERROR = 1;
	public final static int WARNING = 2;
	public final static int INFO = 3;
	public final static int VERBOSE = 4;
	public final static int DEBUG = 5;
	
	public void init();
    public int logEvent(int severity, String type, String source, String operation, String message, String state);	
    public int logEvent(int severity, String type, String source, String operation, String message, String state, Logger logger);	
    public int logEvent(int severity, String type, String source, String operation, String message);	
    
    public void close();
} //IEventLogger
