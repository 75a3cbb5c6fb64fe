/*
 * Adapts the project's Logger interface to a log4j2 logger fetched by name. The varargs level
 * methods all go through the private print, which joins the arguments into one message. When the
 * last argument is a Throwable, print passes it separately so log4j2 logs its stack trace.
 * print(int,String) maps a log4j2 intLevel number back onto those level methods.
 */
package com.platform.perf.commons.util;

import java.io.File;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;

public class DefaultLogger implements Logger {

	protected static String name = DefaultLogger.class.getName();
	protected org.apache.logging.log4j.Logger logger;
	protected String logFilePath = null;
	private File logFile = null;

	public DefaultLogger(String name) {
		this.logger = LogManager.getLogger(name);
	}

	public DefaultLogger(Class clazz) {
		this(clazz.getName());
	}

	@Override
	public final boolean isTraceEnabled() {
		return this.logger.isTraceEnabled();
	}

	@Override
	public final boolean isDebugEnabled() {
		return this.logger.isDebugEnabled();
	}

	@Override
	public final boolean isInfoEnabled() {
		return this.logger.isInfoEnabled();
	}

	@Override
	public final void trace(Object... msgs) {
		print(Level.TRACE,msgs);
	}

	@Override
	public final void debug(Object... msgs) {
		print(Level.DEBUG,msgs);
	}

	@Override
	public final void info(Object... msgs) {
		print(Level.INFO,msgs);
	}

	@Override
	public final void warn(Object... msgs) {
		print(Level.WARN,msgs);
	}

	@Override
	public final void error(Object... msgs) {
		print(Level.ERROR,msgs);
	}

	@Override
	public final void fatal(Object... msgs) {
		print(Level.FATAL,msgs);
	}

	@Override
	public void print(int level, String value) {
		try {
			// Compares against log4j2 intLevel values, e.g. 400 for INFO; ALL goes to trace, and a
			// number matching no level logs nothing.
			if(level == Level.ALL.intLevel()) {
				trace(value);
			} else if(level == Level.TRACE.intLevel()) {
				trace(value);
			} else if(level == Level.DEBUG.intLevel()) {
				debug(value);
			} else if(level == Level.INFO.intLevel()) {
				info(value);
			} else if(level == Level.WARN.intLevel()) {
				warn(value);
			} else if(level == Level.ERROR.intLevel()) {
				error(value);
			} else if(level == Level.FATAL.intLevel()) {
				this.logger.fatal(value);
			}
		} catch (Throwable th) {

		}
	}

	/**
	 * Errors from log4j2 are printed to stderr instead of being thrown, so a logging failure does
	 * not reach the caller.
	 */
	private void print(Level level,Object... msgs){
		try{
            this.logger.log(level, objectsToString(msgs),getLastThrowable(msgs));
		}catch(Throwable th){
			th.printStackTrace();
		}
	}

	/**
	 * Concatenates without separators, so ("count=", 3) gives "count=3" and null elements appear
	 * as "null"; a trailing Throwable is skipped because getLastThrowable passes it to log4j2 on
	 * its own.
	 */
	protected final String objectsToString(Object... objects) {
		StringBuffer sb = new StringBuffer();
		if(objects!=null && objects.length>0) {
			for(int i=0; i<objects.length; i++) {
				Object obj = objects[i];
				// Only the last position counts; a Throwable anywhere else is appended through its
				// toString.
				if(i==objects.length-1 && obj instanceof Throwable)
					continue;
				sb.append(obj);
			}
		}
		return sb.toString();
	}

	/**
	 * Returns the last argument when it is a Throwable, else null, so ("failed", ex) gives ex and
	 * (ex, "failed") gives null.
	 */
	protected final Throwable getLastThrowable(Object... objects) {
		if(objects==null || objects.length<=0) return null;
		Object obj = objects[objects.length-1];
		if(obj==null || !(obj instanceof Throwable)) return null;
		return (Throwable)obj;
	}

    @Override
    public String getName() {
        return this.logger.getName();
    }

	@Override
	public String getLevel() {
		// log4j2 reports the logger's effective level, and toString gives its name, such as INFO.
		return this.logger.getLevel().toString();
	}

	@Override
	public void setLevel(String level) {
	}

	@Override
	public void print(int level, String key, Object[] args) {
		// Message keys are not resolved here; KeyLogger overrides this with a message lookup.
		throw new UnsupportedOperationException();
	}

    @Override
    public String getFilePath() {
        return this.logFilePath;
    }

    @Override
    public void setFilePath(String path) {
        // A null path keeps the previous value, and other paths are trimmed, so " a.log " becomes
        // "a.log".
        if(path != null){
            this.logFilePath = path.trim();
            this.logFile = new File(this.logFilePath);
        }
    }
}
