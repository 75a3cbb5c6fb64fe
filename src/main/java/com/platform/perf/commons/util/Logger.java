/*
 * Logging contract used across this code: varargs level methods, level checks, numeric-level
 * printing of plain text or by message key, a file path, and a level name.
 */
package com.platform.perf.commons.util;

public interface Logger {
	public void trace(Object... msgs);
	public boolean isTraceEnabled();
	public void debug(Object... msgs);
	public boolean isDebugEnabled();
	public void info(Object... msgs);
	public boolean isInfoEnabled();
	public void warn(Object... msgs);
	public void error(Object... msgs);
	public void fatal(Object... msgs);
	public void print(int level,String value);
	public void print(int level,String key,Object[] args);
	public void setFilePath(String path);
	public String getFilePath();
	public String getName();
	public String getLevel();
	public void setLevel(String level);
}
