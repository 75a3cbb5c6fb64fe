/*
 * Settings of one rolling log file: layout pattern, file path, size limit text and number of kept
 * backups. LoggerManager rewrites filePath after filling in placeholders and passes all four
 * values to the log4j appender builder.
 */
package com.platform.perf.commons.util;

public class RollingFileProperties {
  private String layoutPattern;;
  private String filePath;
  private String maxFileSize;
  private int maxBackupIndex;

  public RollingFileProperties() {
    layoutPattern = "";
    filePath = "";
    maxFileSize = "";
    // Five backups are kept unless another value is set.
    maxBackupIndex = 5;
  }

  /**
   * Field-by-field copy; since strings are immutable, later setting a new file path on the copy
   * leaves props unchanged.
   */
  public RollingFileProperties(RollingFileProperties props) {
    this.setLayoutPattern(props.getLayoutPattern());
    this.setFilePath(props.getFilePath());
    this.setMaxFileSize(props.getMaxFileSize());
    this.setMaxBackupIndex(props.getMaxBackupIndex());
  }

  public String getLayoutPattern() {
    return layoutPattern;
  }

  public void setLayoutPattern(String layoutPattern) {
    this.layoutPattern = layoutPattern;
  }

  public String getFilePath() {
    return filePath;
  }

  public void setFilePath(String filePath) {
    this.filePath = filePath;
  }

  public String getMaxFileSize() {
    return maxFileSize;
  }

  public void setMaxFileSize(String maxFileSizeString) {
    maxFileSize = maxFileSizeString;
  }

  public int getMaxBackupIndex() {
    return maxBackupIndex;
  }

  public void setMaxBackupIndex(int maxBackupIndex) {
    this.maxBackupIndex = maxBackupIndex;
  }
}
