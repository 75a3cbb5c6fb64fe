/*
 * Logger that discards everything: each log and setter method does nothing, each is-enabled check
 * returns false, and getFilePath, getLevel and getName return null. LoggerManager hands it out
 * when logging is disabled, for blank loader names and for the name event, so callers reading a
 * level may get null.
 */
package com.platform.perf.commons.util;

public class PseudoLogger implements Logger{

  @Override
  public void trace(Object... msgs) {

  }

  @Override
  public boolean isTraceEnabled() {
    return false;
  }

  @Override
  public void debug(Object... msgs) {

  }

  @Override
  public boolean isDebugEnabled() {
    return false;
  }

  @Override
  public void info(Object... msgs) {

  }

  @Override
  public boolean isInfoEnabled() {
    return false;
  }

  @Override
  public void warn(Object... msgs) {

  }

  @Override
  public void error(Object... msgs) {

  }

  @Override
  public void fatal(Object... msgs) {

  }

  @Override
  public void print(int l, String msgs) {

  }

  @Override
  public String getFilePath() {
    return null;
  }

  @Override
  public void setFilePath(String logFilePath) {

  }

  @Override
  public String getLevel() {
    return null;
  }

  @Override
  public String getName() {
    return null;
  }

  @Override
  public void setLevel(String level) {

  }

  @Override
  public void print(int l, String key, Object[] args) {

  }
}
