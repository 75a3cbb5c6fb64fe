/*
 * Builds log4j rolling-file loggers when the class loads, from a JSON settings file, and hands out
 * Logger objects chosen by name. The static initialiser reads log4j.json from the perf conf
 * directory, or from the GUI_CONFDIR system property's directory when that file is absent. It
 * fills in the path placeholders of each configured appender and creates the plc, datasourcetools
 * and purger loggers. It keeps the dataloader appender as a template for per-loader loggers, which
 * getDataLoaderLogger builds lazily. getLogger routes each name to one of these by package
 * pattern, and in this class only createRollingFileLogger changes the live log4j configuration.
 */
package com.platform.perf.commons.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.platform.perf.commons.PerfHelper;
import com.platform.perf.commons.util.cwe.SafeCodeHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.config.AbstractConfiguration;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;

public class LoggerManager {
  /**
   * Set once in the static initialiser from the PERF_LOG_DISABLED system property; when true, no
   * log4j setup is done and getLogger and getDataLoaderLogger return a PseudoLogger.
   */
  private static boolean logDisabled = false;
  /** Environment key of the perf configuration directory. */
  private final static String PERF_CONF_KEY ="PERF_CONFDIR";
  public final static String BAD_RECORD_SUFFIX = "bad_record";

  /**
   * The PLC log prefix key, read from the environment. By default,
   * it's plc
   */
  private final static String PLC_LOG_PREFIX_KEY = "PLC_LOG_PREFIX";

  /** The LOG4J Configuration file name. */
  private final static String LOG4J_CONF_FILE_NAME = "log4j.json";
  /**
   * Appender names the initialiser recognises in log4j.json; each is also the key in loggers and
   * the name of the log4j appender and logger.
   */
  private final static String PLC_LOGGER_KEY = "plc";
  private final static String DATASOURCETOOLS_LOGGER_KEY = "datasourcetools";
  private final static String PURGER_LOGGER_KEY = "purger";
  /**
   * Parsed log4j.json, set by loadLoggerConfig and read only by the static initialiser.
   */
  private static LoggerConf loggerConf = null;
  /**
   * Shared area loggers keyed by plc, datasourcetools or purger; written only in the static
   * initialiser, so a key is missing when its entry is absent from log4j.json or setup failed.
   */
  private static final Map<String, Logger> loggers = new HashMap<String, Logger>();
  /**
   * Per-loader loggers keyed by loader name, created on first request; all writes happen inside
   * synchronized methods.
   */
  private static final Map<String, Logger> loaderLoggers = new HashMap<String, Logger>();
  /**
   * Per-loader appender settings derived from the dataloader template, cached so reconfig can
   * rebuild a loader's logger with the same file path.
   */
  private static final Map<String, RollingFileAppenderConf> loaderNameConf = Collections.synchronizedMap(new HashMap<String, RollingFileAppenderConf>());

  /**
   * getLogger tests these in order, and the order matters: patternPLC accepts any name below
   * commons, so com.platform.perf.commons.datasourcetools.Foo must be caught by the
   * datasourcetools test first, while com.platform.perf.commons.util.Bar goes to plc.
   */
  private final static Pattern patternDatasourceTools = Pattern.compile("com\\.platform\\.perf\\.commons\\.datasourcetools\\.(.*)");
  private final static Pattern patternPurger = Pattern.compile("com\\.platform\\.perf\\.purger\\.(.*)");
  private final static Pattern patternPLC = Pattern.compile("com\\.platform\\.perf\\.(dataloader|commons)\\.(.*)");
  /**
   * Copy of the dataloader entry with PERF_LOGDIR and hostname already substituted but
   * ${dataloader} left in place; stays null when that entry is missing or logging is disabled.
   */
  private static RollingFileAppenderConf dataloaderAppenderConf = null;

  static {
    synchronized (LoggerManager.class) {

      // Messages go to stdout here because no logger exists yet during initialisation.
      final MessageUtil msgUtil = new MessageUtil("com/platform/perf/commons/Resources");


      // A null conf directory is only reported; loading continues and falls back to GUI_CONFDIR
      // once the built path is found not to exist.
      String perfConf = PerfHelper.getInstance().getPerfConf();
      if(perfConf == null) {
        System.out.println(msgUtil.getMessage("perf.common.env.variable.not.found", PERF_CONF_KEY));
      }

      String plcLogPrefix = null;
      try {
        plcLogPrefix = SafeCodeHelper.getSafeSystemEnvValue(PLC_LOG_PREFIX_KEY);
      } catch (Exception e1) {
        e1.printStackTrace();
      }
      // An unreadable or empty environment value falls back to plc; either way the prefix is also
      // published as a system property under the same key.
      if(plcLogPrefix == null || plcLogPrefix.length()==0){
        plcLogPrefix = PLC_LOGGER_KEY;
        System.setProperty(PLC_LOG_PREFIX_KEY, PLC_LOGGER_KEY);
      }else{
        System.setProperty(PLC_LOG_PREFIX_KEY, plcLogPrefix);
      }

      // Boolean.getBoolean is true only when the system property equals "true", ignoring case; any
      // other value or no property keeps logging on.
      logDisabled = Boolean.getBoolean("PERF_LOG_DISABLED");
      if(!logDisabled){
        String confPath = perfConf + File.separator + LOG4J_CONF_FILE_NAME;

        try {

          File log4jFile = new File(confPath);
          if(!log4jFile.exists()){
            confPath = SafeCodeHelper.getSafeSystemProperty("GUI_CONFDIR")+ File.separator + LOG4J_CONF_FILE_NAME;
          }
          // Must run before the loop below, because it is what sets loggerConf.
          loadLoggerConfig(confPath);

          String hostname = PerfHelper.getInstance().getHostName();
          String perfLogDir = PerfHelper.getInstance().getPerfLog();
          // Only reported: with a null directory StringUtils.replace returns the path unchanged,
          // so ${PERF_LOGDIR} stays in the file paths.
          if( perfLogDir ==null || perfLogDir.trim().length() == 0 ){
            System.out.println("The perf log dir is (" + perfLogDir + ")");
          }

          String appenderName = null;

          RollingFileAppenderConf[] appenders = loggerConf.getAppenders();
          for(int i=0; i<appenders.length; i++){
            RollingFileAppenderConf appenderConf = appenders[i];

            // Trimmed so padded names in the JSON still match the cases below; the trimmed name is
            // written back through setName.
            appenderName = appenderConf.getName().trim();

            String filePath = null;
            File file = null;
            // Names other than the four cases are skipped without error.
            switch (appenderName) {
              case PLC_LOGGER_KEY:
                filePath = appenderConf.getProperties().getFilePath();

                // Only the plc path also gets the prefix placeholder; for example
                // ${PERF_LOGDIR}/${PLC_LOG_PREFIX}_${hostname}.log with directory /var/log/perf,
                // prefix plc and host h1 becomes /var/log/perf/plc_h1.log.
                filePath = StringUtils.replace(filePath, "${PERF_LOGDIR}", perfLogDir);
                filePath = StringUtils.replace(filePath, "${" + PLC_LOG_PREFIX_KEY +
                        "}", plcLogPrefix);
                filePath = StringUtils.replace(filePath, "${hostname}", hostname);
                file = new File(filePath);
                // The parent directory is created before the appender opens the file.
                if(!file.getParentFile().exists()){
                  file.getParentFile().mkdirs();
                }

                appenderConf.getProperties().setFilePath(filePath);
                appenderConf.setName(PLC_LOGGER_KEY);

                // The log4j appender and logger are registered under the same name the
                // DefaultLogger wrapper is created with.
                LoggerManager.createRollingFileLogger(appenderConf);

                DefaultLogger plcLogger  = new DefaultLogger(PLC_LOGGER_KEY);
                loggers.put(PLC_LOGGER_KEY, plcLogger);

                break;
              case DATASOURCETOOLS_LOGGER_KEY:
                filePath = appenderConf.getProperties().getFilePath();
                filePath = StringUtils.replace(filePath, "${PERF_LOGDIR}", perfLogDir);
                filePath = StringUtils.replace(filePath, "${hostname}", hostname);
                file = new File(filePath);
                if(!file.getParentFile().exists()){
                  file.getParentFile().mkdirs();
                }
                appenderConf.getProperties().setFilePath(filePath);
                appenderConf.setName(DATASOURCETOOLS_LOGGER_KEY);

                LoggerManager.createRollingFileLogger(appenderConf);

                DefaultLogger datasourcetoolsLogger  = new DefaultLogger(DATASOURCETOOLS_LOGGER_KEY);
                loggers.put(DATASOURCETOOLS_LOGGER_KEY, datasourcetoolsLogger);

                break;
              case PURGER_LOGGER_KEY:
                filePath = appenderConf.getProperties().getFilePath();
                filePath = StringUtils.replace(filePath, "${PERF_LOGDIR}", perfLogDir);
                filePath = StringUtils.replace(filePath, "${hostname}", hostname);
                file = new File(filePath);
                if(!file.getParentFile().exists()){
                  file.getParentFile().mkdirs();
                }
                appenderConf.getProperties().setFilePath(filePath);
                appenderConf.setName(PURGER_LOGGER_KEY);

                LoggerManager.createRollingFileLogger(appenderConf);

                DefaultLogger purgerLogger  = new DefaultLogger(PURGER_LOGGER_KEY);
                loggers.put(PURGER_LOGGER_KEY, purgerLogger);

                break;
              // No logger is built here; ${dataloader} is substituted with each loader's name
              // later in configDataLoaderLogger.
              case "dataloader":
                filePath = appenderConf.getProperties().getFilePath();
                filePath = StringUtils.replace(filePath, "${PERF_LOGDIR}", perfLogDir);
                filePath = StringUtils.replace(filePath, "${hostname}", hostname);
                file = new File(filePath);
                if(!file.getParentFile().exists()){
                  file.getParentFile().mkdirs();
                }
                appenderConf.getProperties().setFilePath(filePath);
                dataloaderAppenderConf = appenderConf;

                break;
              default:
                break;
            }
          }
        } catch (FileNotFoundException e) {
          // Listed before IOException, its superclass, so a missing log4j.json is reported as a
          // missing PERF_CONFDIR. Every failure is printed and swallowed, so class loading still
          // succeeds with whatever loggers were created before the error.
          StringBuilder info = new StringBuilder(128);
          info.append(msgUtil.getMessage("perf.common.env.variable.not.found", PERF_CONF_KEY));
          System.out.println(info.toString());
          e.printStackTrace();
        } catch (IOException e) {
          System.out.println("log4j path = " + perfConf + File.separator
                  + LOG4J_CONF_FILE_NAME);
          e.printStackTrace();
        } catch (Exception e) {
          System.out.println("log4j path = " + perfConf + File.separator
                  + LOG4J_CONF_FILE_NAME);
          System.out.println("PERF_LOG_DISABLED = " + logDisabled);

          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Rebuilds every loader logger created so far from its cached settings; configDataLoaderLogger
   * only replaces values of existing keys, so the key set being iterated does not change.
   */
  public synchronized static void reconfig() {
    for(String name : loaderLoggers.keySet()){
      configDataLoaderLogger(name, true);
    }
  }

  /**
   * Returns null when a name matches an area whose logger was never created; for example, a purger
   * class name gets null if log4j.json had no purger entry.
   */
  public static Logger getLogger(String loggerName) {
    if(logDisabled){
      return new PseudoLogger();
    }
    String FQDN_PREFIX = "com.platform";
    Logger ret = null;
    Matcher m = patternDatasourceTools.matcher(loggerName);
    if (m.matches()) {
      if(loggers.containsKey(DATASOURCETOOLS_LOGGER_KEY)){
        ret = loggers.get(DATASOURCETOOLS_LOGGER_KEY);
      }
    } else {
      m = patternPurger.matcher(loggerName);
      if (m.matches()) {
        if (loggers.containsKey(PURGER_LOGGER_KEY)) {
          ret = loggers.get(PURGER_LOGGER_KEY);
        }
      } else {
        m = patternPLC.matcher(loggerName);
        if (m.matches()) {
          if (loggers.containsKey(PLC_LOGGER_KEY)) {
            ret = loggers.get(PLC_LOGGER_KEY);
          }
        } else {
          // Names outside the product packages are treated as data loader names
          if (!loggerName.startsWith(FQDN_PREFIX)) {
            // The name event, in any letter case, gets a logger that discards everything instead
            // of a loader log file.
            if(loggerName.equalsIgnoreCase("event")){
              ret = new PseudoLogger();
            }else {
              ret = getDataLoaderLogger(loggerName);
            }
          } else {
            // Other com.platform names, such as com.platform.other.X, fall back to the
            // datasourcetools logger.
            if (loggers.containsKey(DATASOURCETOOLS_LOGGER_KEY)) {
              ret = loggers.get(DATASOURCETOOLS_LOGGER_KEY);
            }
          }
        }
      }
    }
    return ret;
  }

  public static Logger getLogger(Class clazz) {
    if(logDisabled){
      return new PseudoLogger();
    }
    return getLogger(clazz.getName());
  }

  /**
   * Get logger object of particular load name for both load from  and load to part.
   * @param loggerName : actually, it's loader name.
   * @return Logger
   */
  public static synchronized Logger getDataLoaderLogger(String loggerName) {
    return getDataLoaderLogger(loggerName, false);
  }

  /**
   * The logger is built on the first request and then reused from loaderLoggers; disabled logging
   * and null or blank names give a PseudoLogger rather than null.
   */
  public static synchronized Logger getDataLoaderLogger(String loggerName, boolean badRecord) {
    Logger ret = null;
    if (logDisabled || loggerName == null || loggerName.trim().length() == 0) {
      ret = new PseudoLogger();
    } else {
      if(!loaderLoggers.containsKey(loggerName)){
        configDataLoaderLogger(loggerName, badRecord);
      }
      ret = loaderLoggers.get(loggerName);
    }

    return ret;
  }

  /**
   * Needs dataloaderAppenderConf from the static initialiser. Example: a template path
   * /var/log/perf/${dataloader}.log and loader ld1 give /var/log/perf/ld1.log, cached under ld1 so
   * later rebuilds reuse it.
   */
  private synchronized static void configDataLoaderLogger(String loggerName, boolean badRecord){
    if(!loaderNameConf.containsKey(loggerName)) {
      RollingFileAppenderConf conf = new RollingFileAppenderConf(dataloaderAppenderConf);
      conf.setName(loggerName);
      String filePath = conf.getProperties().getFilePath();
      filePath = StringUtils.replace(filePath, "${dataloader}", loggerName);
      conf.getProperties().setFilePath(filePath);
      loaderNameConf.put(loggerName, conf);
    }
    RollingFileAppenderConf loaderAppenderConf = loaderNameConf.get(loggerName);
    // Each call adds a fresh appender under the loader name, replacing the logger entry and the
    // appender in the log4j configuration.
    LoggerManager.createRollingFileLogger(loaderAppenderConf);

    DefaultLogger logger  = new DefaultLogger(loggerName);
    loaderLoggers.put(loggerName, logger);
  }

  /**
   * Every loader shares the template level, so the name is only checked for blankness; the result
   * is null when logging is disabled or no dataloader entry was loaded.
   */
  public static String getDefaultLoaderLoggerLevel(String loggerName){
    String ret = null;
    if(logDisabled){
      ret = null;
    }
    else if(loggerName==null || loggerName.trim().length()==0 || dataloaderAppenderConf==null){
      ret=null;
    }else{
      ret = dataloaderAppenderConf.getLevel();
    }
    return ret;
  }

  public static boolean setLoggerLevel(String loggerName, String level) {
    boolean ret = false;
    return ret;
  }

  /**
   * Checks only the datasourcetools and plc patterns, so purger and other com.platform names
   * return the empty string; a non-product name creates that loader's logger as a side effect.
   */
  public static String getLoggerLever(String loggerName) {
    String ret = "";
    Matcher m = patternDatasourceTools.matcher(loggerName);
    if (m.matches()) {
      if (loggers.containsKey(DATASOURCETOOLS_LOGGER_KEY)) {
        ret = loggers.get(DATASOURCETOOLS_LOGGER_KEY).getLevel();
      }
    } else {
      m = patternPLC.matcher(loggerName);
      if (m.matches()) {
        if (loggers.containsKey(PLC_LOGGER_KEY)) {
          ret = loggers.get(PLC_LOGGER_KEY).getLevel();
        }
      } else {
        // Names outside the product packages are data loader names, as in getLogger.
        if (!loggerName.startsWith("com.platform")) {
          ret = getDataLoaderLogger(loggerName).getLevel();
        }
      }
    }
    return ret;
  }

  public synchronized static Logger getRecoverGroupLogger(String loggerName) {
    return new PseudoLogger();
  }

  public static String getDataloaderAreaLevel(String loggerName) {
    return getLoggerLever(loggerName);
  }

  /**
   * Unknown fields in log4j.json are ignored. A missing file throws FileNotFoundException from the
   * stream constructor before the try block, so there is no stream to close.
   */
  private static void loadLoggerConfig(String confPath ) throws IOException {
    File confFile = new File(confPath);

    InputStream is = null;
    is = new FileInputStream(confFile);
    ObjectMapper objectMapper = new ObjectMapper();
    objectMapper
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    objectMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

    // On a parse failure the stream is closed, and the IOException goes up to the static
    // initialiser.
    try {
      loggerConf = objectMapper.readValue(is, LoggerConf.class);
    } finally {
      if (null != is) {
        is.close();
        is = null;
      }
    }

  }

  public static void createRollingFileLogger(RollingFileAppenderConf appenderConf) {
    // getContext(false) returns the current log4j context, whose configuration is changed in
    // place.
    LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
    Configuration config = ctx.getConfiguration();

    RollingFileProperties properties = appenderConf.getProperties();

    PatternLayout layout = PatternLayout.newBuilder().withPattern(properties.getLayoutPattern()).build();

    String appenderName = appenderConf.getName();
    // A logger built again under the same name replaces the old one, whose appender is stopped.
    if (config.getAppender(appenderName) != null) {
      config.removeLogger(appenderName);
      ((AbstractConfiguration) config).removeAppender(appenderName);
    }

    // Rolls when the file passes maxFileSize, for example 10MB, into names like the file path plus
    // .year.index; the rollover strategy keeps at most maxBackupIndex indexes, five by default.
    RollingFileAppender appender = RollingFileAppender.newBuilder()
            .withName(appenderConf.getName())
            .withAppend(true)
            .withFileName(properties.getFilePath())
            .withFilePattern(properties.getFilePath() + ".%d{yyyy}.%i")
            .setConfiguration(config)
            .withLayout(layout)
            .withPolicy(SizeBasedTriggeringPolicy.createPolicy(properties.getMaxFileSize()))
            .withStrategy(DefaultRolloverStrategy.newBuilder().withMax(String.valueOf(properties.getMaxBackupIndex())).build())
            .build();
    appender.start();
    config.addAppender(appender);
    AppenderRef ref = AppenderRef.createAppenderRef(appenderName, null, null);
    AppenderRef[] refs = new AppenderRef[] {ref};

    // Additivity is false, so events do not also reach parent loggers. The logger itself passes
    // ALL levels, and filtering happens on the appender reference: with a configured level of
    // WARN, INFO events reach the logger but are dropped there.
    LoggerConfig loggerConfig = LoggerConfig.createLogger(false, Level.ALL, appenderName, "true", refs, null, config, null );
    loggerConfig.addAppender(appender, getLevel(appenderConf.getLevel()), null);
    config.addLogger(appenderName, loggerConfig);
    ctx.updateLoggers();
  }

  /**
   * Matches exact upper-case names only, so warn in lower case falls to the INFO default.
   */
  private static Level getLevel(String level ){
    Level ret = Level.INFO;
    switch (level) {
      case "INFO":
        ret = Level.INFO;
        break;
      case "WARN":
        ret = Level.WARN;
        break;
      case "ERROR":
        ret = Level.ERROR;
        break;
      case "FATAL":
        ret = Level.FATAL;
        break;
      case "DEBUG":
        ret = Level.DEBUG;
        break;
      case "TRACE":
        ret = Level.TRACE;
        break;
      case "ALL":
        ret = Level.ALL;
        break;
      case "OFF":
        ret = Level.OFF;
        break;
      default:
        ret = Level.INFO;
        break;
    }
    return ret;
  }

}
