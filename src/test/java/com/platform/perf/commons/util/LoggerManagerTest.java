/*
 * Checks where LoggerManager sends log lines under PERF_LOGDIR. Class loggers write to the plc
 * log, names under the datasourcetools package write to the datasourcetools log, and other names
 * get a dataloader file of their own at INFO, while "Event" gets a PseudoLogger. The tests also
 * check that reconfig stops the old appender of a rebuilt loader logger, and that KeyLogger prints
 * keyed messages through a loader logger. With PERF_LOG_DISABLED set in a fresh JVM, both a class
 * logger and a named logger come back as PseudoLogger.
 */
package com.platform.perf.commons.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.Level;
import org.junit.Test;

import com.platform.perf.commons.PerfHelper;
import com.platform.perf.commons.TestEnv;
import com.platform.perf.dataloader.Helper;

public class LoggerManagerTest {
    /**
     * File names carry the host name, so "HOST" is replaced with PerfHelper's host name. A missing
     * file reads as empty, so the contains checks fail instead of throwing.
     */
    private static String log(String name) throws Exception {
        File file = new File(System.getProperty("PERF_LOGDIR"), name.replace("HOST", PerfHelper.getInstance().getHostName()));
        return file.exists() ? FileUtils.readFileToString(file, StandardCharsets.UTF_8) : "";
    }

    @Test
    public void loggersWriteTheirOwnFiles() throws Exception {
        LoggerManager.getLogger(LoggerManagerTest.class).info("to the plc log");
        LoggerManager.getLogger("com.platform.perf.commons.datasourcetools.X").warn("to the tools log");
        LoggerManager.getLogger("myloader").error("to the loader log");
        // DEBUG is below the loader's INFO default, which is asserted below, so this text must not
        // reach the file.
        LoggerManager.getLogger("myloader").debug("below the level");
        // The level is padded to five characters and followed by a space, so lines read "INFO
        // text" and "ERROR text".
        assertTrue(log("plc.HOST.log").contains("INFO  to the plc log"));
        assertTrue(log("datasourcetools.HOST.log").contains("WARN  to the tools log"));
        assertTrue(log("dataloader/myloader.HOST.log").contains("ERROR to the loader log"));
        assertTrue(!log("dataloader/myloader.HOST.log").contains("below the level"));
        assertEquals(PseudoLogger.class, LoggerManager.getLogger("Event").getClass());
        assertEquals("INFO", LoggerManager.getDefaultLoaderLoggerLevel("myloader"));
    }

    @Test
    public void aRebuiltLoaderLoggerStopsItsOldAppender() throws Exception {
        LoggerManager.getDataLoaderLogger("rebuilt");
        // Reaches into the log4j core context to keep the appender registered under the loader's
        // name before reconfig replaces it.
        org.apache.logging.log4j.core.LoggerContext ctx = (org.apache.logging.log4j.core.LoggerContext) org.apache.logging.log4j.LogManager.getContext(false);
        org.apache.logging.log4j.core.Appender first = ctx.getConfiguration().getAppender("rebuilt");
        LoggerManager.reconfig();
        assertTrue(first.isStopped());
        // The nanoTime suffix makes the text unique, so a match cannot come from lines an earlier
        // run left in the same file.
        String text = "after the rebuild " + System.nanoTime();
        LoggerManager.getLogger("rebuilt").error(text);
        assertTrue(log("dataloader/rebuilt.HOST.log").contains("ERROR " + text));
    }

    @Test
    public void levelsOfProductClassesAndKeyedMessages() throws Exception {
        // A product class such as the purger has no level of its own here, so the lookup gives an
        // empty string.
        assertEquals("", LoggerManager.getLoggerLever("com.platform.perf.purger.Purger"));
        String total = "n" + System.nanoTime();
        // print takes log4j's numeric level and a message key. The key's text is filled with the
        // argument, so the file must hold "Total: " followed by the unique value.
        new KeyLogger(LoggerManager.getLogger("keyed"), Helper.getInstance().getMessageUtil()).print(Level.ERROR.intLevel(), "perf.checksum.total.info",
                new Object[] { total });
        assertTrue(log("dataloader/keyed.HOST.log").contains("ERROR Total: " + total));
    }

    @Test
    public void disabledLoggingGivesPseudoLoggers() throws Exception {
        // Starts a child JVM with the property set. The probe prints both simple class names on
        // one line.
        TestEnv.Result r = TestEnv.run(null, null, "-DPERF_LOG_DISABLED=true", LoggerProbe.class.getName());
        assertEquals(r.out, "PseudoLogger PseudoLogger\n", r.out);
    }

    /** Run in a JVM of its own: LoggerManager reads PERF_LOG_DISABLED once. */
    public static class LoggerProbe {
        public static void main(String[] args) {
            System.out.println(LoggerManager.getLogger(LoggerProbe.class).getClass().getSimpleName() + " "
                    + LoggerManager.getLogger("loader").getClass().getSimpleName());
        }
    }
}
