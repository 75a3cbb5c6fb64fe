/*
 * A mutable bean for one rolling-file appender of log4j.json, with a name, a level and its file
 * properties.
 */
package com.platform.perf.commons.util;

/**
 * One appender of log4j.json.
 */
public class RollingFileAppenderConf {
  private String name;
  private String level;
  private RollingFileProperties properties;

  public RollingFileAppenderConf() {
  }

  /**
   * Copy constructor: the name and level strings are shared, and a new RollingFileProperties is
   * built from the source's properties. A null source throws NullPointerException.
   */
  public RollingFileAppenderConf(RollingFileAppenderConf conf) {
    this.name = conf.getName();
    this.level = conf.getLevel();
    this.properties = new RollingFileProperties(conf.getProperties());
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getLevel() {
    return level;
  }

  public void setLevel(String level) {
    this.level = level;
  }

  public RollingFileProperties getProperties() {
    return properties;
  }

  public void setProperties(RollingFileProperties properties) {
    this.properties = properties;
  }
}
