package com.platform.perf.commons;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Properties;

/**
 * Gives the perf environment: PERF_TOP, PERF_CONFDIR, PERF_LOGDIR and PERF_WORKDIR are read from
 * the system property of that name, else from the environment; other settings come from perf.conf
 * in the conf dir.
 */
public class PerfHelper {
    private static PerfHelper instance = null;

    private PerfHelper() {
    }

    public static synchronized PerfHelper getInstance() {
        if (instance == null) {
            instance = new PerfHelper();
        }
        return instance;
    }

    private String getEnv(String name) {
        // A system property of the same name wins over the environment, so a -D setting overrides
        // whatever the shell exports.
        String value = System.getProperty(name);
        return value != null ? value : System.getenv(name);
    }

    public String getPerfTop() {
        return getEnv("PERF_TOP");
    }

    public String getPerfConf() {
        return getEnv("PERF_CONFDIR");
    }

    public String getPerfLog() {
        return getEnv("PERF_LOGDIR");
    }

    public String getPerfWork() {
        return getEnv("PERF_WORKDIR");
    }

    /** Reads the key from perf.conf; null when the key or the file is missing. */
    public String getProperty(String key) {
        Properties props = new Properties();
        // perf.conf is read again on every call, so edits show without a restart. A null conf dir
        // makes the file resolve as plain "perf.conf" against the working directory.
        try (InputStream is = new FileInputStream(new File(getPerfConf(), "perf.conf"))) {
            props.load(is);
        } catch (IOException e) {
            return null;
        }
        return props.getProperty(key);
    }

    public String getPerfVersion() {
        return getProperty("PERF_VERSION");
    }

    public String getTimezoneID() {
        String tz = getProperty("PERF_TIMEZONE");
        // An unset timezone gives an empty string rather than null.
        return tz == null ? "" : tz;
    }

    public String getHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            // If the local host name cannot be resolved, "localhost" is returned.
            return "localhost";
        }
    }
}
