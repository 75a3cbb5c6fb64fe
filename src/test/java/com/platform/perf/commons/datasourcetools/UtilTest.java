/*
 * Checks Util helpers for %%%NAME%%% variables, plain text replacement and file copying, and how
 * ImageManager finds its images. It also checks how Util reads the character set and event setting
 * from conf/pi.conf under PI_ROOT. Tests that set PI_ROOT or the class path put them back so later
 * tests see the defaults.
 */
package com.platform.perf.commons.datasourcetools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;

public class UtilTest {
    @After
    public void tearDown() {
        // Clears PI_ROOT after each test so Util falls back to its defaults again.
        System.clearProperty("PI_ROOT");
    }

    @Test
    public void variablesAndReplace() {
        assertTrue(Util.isVariable("a%%%X%%%"));
        assertFalse(Util.isVariable("plain"));
        // Names come out in order, and the trailing unmatched %%% adds no name.
        assertEquals(Arrays.asList("X", "Y"), Util.getVariables("a%%%X%%%b%%%Y%%%c%%%"));
        assertEquals("xbxb", Util.replace("abab", "a", "x"));
        // Replacement does not rescan inserted text, so "ab" with a→aa gives "aab" and does not
        // loop.
        assertEquals("aab", Util.replace("ab", "a", "aa"));
        assertEquals("ab", Util.replace("ab", " ", "x"));
        Properties props = new Properties();
        props.setProperty("HOST", "h1");
        // A variable with no property, here PORT, is left in the text unchanged.
        assertEquals("h1:%%%PORT%%%", Util.replaceParms(props, "%%%HOST%%%:%%%PORT%%%"));
    }

    @Test
    public void copyFile() throws Exception {
        File dir = Files.createTempDirectory("util").toFile();
        char[] big = new char[25000];
        Arrays.fill(big, 'x');
        FileUtils.writeStringToFile(new File(dir, "from"), new String(big), StandardCharsets.UTF_8);
        assertTrue(Util.copyFile(new File(dir, "from").getPath(), new File(dir, "to").getPath()));
        // Each 'x' is one byte in UTF-8, so 25000 characters give a 25000-byte file.
        assertEquals(25000, new File(dir, "to").length());
        // A missing source file makes copyFile return false.
        assertFalse(Util.copyFile(new File(dir, "missing").getPath(), new File(dir, "to2").getPath()));
        FileUtils.deleteDirectory(dir);
    }

    @Test
    public void imagesLieBesideTheOnlyClassPathEntry() throws Exception {
        String classPath = System.getProperty("java.class.path");
        // Clears the cached ImageManager instance so getInstance rebuilds it from the class path
        // set next.
        com.platform.perf.commons.TestEnv.forget(ImageManager.class, "m_me");
        System.setProperty("java.class.path", "/opt/perf/lib/tools.jar");
        try {
            ImageManager.getInstance();
        } finally {
            System.setProperty("java.class.path", classPath);
            com.platform.perf.commons.TestEnv.forget(ImageManager.class, "m_me");
        }
        // The images directory lies beside the single jar: /opt/perf/lib/tools.jar gives
        // /opt/perf/lib/images/add.gif.
        assertEquals("file:/opt/perf/lib/images/add.gif", ImageManager.getImageURL("add.gif").toString());
    }

    @Test
    public void charsetAndEventsFromPiConf() throws Exception {
        File root = Files.createTempDirectory("piroot").toFile();
        // Taken before PI_ROOT is set, so this is the charset used without pi.conf, and events go
        // to the database by default.
        String standard = Util.getCharset();
        assertTrue(Util.getEventtoDB());
        System.setProperty("PI_ROOT", root.getPath());
        FileUtils.writeStringToFile(new File(root, "conf/pi.conf"), "CHARACTER_SET=ISO-8859-1\nEVENT_TO_DB=n\n", StandardCharsets.UTF_8);
        assertEquals("ISO-8859-1", Util.getCharset());
        // Reading pi.conf also publishes the charset as the CHARACTER_SET system property.
        assertEquals("ISO-8859-1", System.getProperty("CHARACTER_SET"));
        assertFalse(Util.getEventtoDB());
        // An unknown charset name falls back to the standard one. With EVENT_TO_DB gone, events go
        // to the database again.
        FileUtils.writeStringToFile(new File(root, "conf/pi.conf"), "CHARACTER_SET=NoSuchCharset\n", StandardCharsets.UTF_8);
        assertEquals(standard, Util.getCharset());
        assertTrue(Util.getEventtoDB());
        FileUtils.deleteDirectory(root);
    }
}
