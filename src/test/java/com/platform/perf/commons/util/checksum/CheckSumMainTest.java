/*
 * Runs CheckSumMain in child JVMs against a temporary PERF_TOP whose .patch/cksum.db holds
 * path=md5 lines, then reads the printed report and the exit code. The setup leaves one modified
 * jar, one listed file with no file behind it, a conf file whose digest differs but is not
 * reported as modified, unchanged files, an unlisted file and a line with an empty path. The
 * option cases cover -a, -p with absolute and relative paths, -v, and usage and database errors,
 * which exit with 255.
 */
package com.platform.perf.commons.util.checksum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;

import com.platform.perf.commons.TestEnv;

/** CheckSumMain ends its JVM, so each run is a program of its own. */
public class CheckSumMainTest {
    /**
     * Main class name passed to TestEnv.run for each child JVM.
     */
    private static final String MAIN = CheckSumMain.class.getName();
    private File top;
    private final Map<String, String> env = new HashMap<String, String>();

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh directory under PERF_WORKDIR, handed to the child as PERF_TOP.
        top = Files.createTempDirectory(new File(System.getProperty("PERF_WORKDIR")).toPath(), "top").toFile();
        env.put("PERF_TOP", top.getPath());
        write("lib/a.jar", "a");
        write("lib/b.jar", "b");
        write("conf/perf.conf", "changed");
        write("etc/same.txt", "same");
        write("docs/readme.txt", "not listed");
        // The database records the digest of a.jar's first content "a". a.jar is then rewritten,
        // so its current digest differs. b.jar and same.txt match, gone.jar has no file, and
        // perf.conf's recorded digest is not that of its content.
        write(".patch/cksum.db", "lib/a.jar=" + md5("a") + "\nlib/b.jar=" + md5("b") + "\nlib/gone.jar=" + md5("g")
                + "\nconf/perf.conf=" + md5("perf") + "\netc/same.txt=" + md5("same") + "\n=bad\n");
        write("lib/a.jar", "modified");
    }

    private void write(String path, String text) throws Exception {
        FileUtils.writeStringToFile(new File(top, path), text, StandardCharsets.UTF_8);
    }

    /**
     * Lowercase hex MD5 of the UTF-8 text, two digits per byte through %02x, the form the database
     * lines use.
     */
    private static String md5(String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    @Test
    public void allFilesListsModifiedAndDeleted() throws Exception {
        TestEnv.Result r = TestEnv.run(env, null, MAIN, "-a");
        assertEquals(r.out, 0, r.code);
        // conf/perf.conf also differs from its recorded digest, yet lib/a.jar is the only file
        // counted as modified.
        assertTrue(r.out, r.out.contains("##################### Modified files\nlib/a.jar\nTotal: 1\n"));
        assertTrue(r.out, r.out.contains("##################### Deleted files\nlib/gone.jar\nTotal: 1\n"));
        assertTrue(r.out, r.out.contains("##################### Files that cannot be checked\nTotal: 0\n"));
    }

    @Test
    public void pathLimitsTheCheckAndVerboseShowsTheDigests() throws Exception {
        // -p accepts an absolute path under PERF_TOP as well as a relative one. -v adds the
        // original and current digests under each modified file.
        TestEnv.Result r = TestEnv.run(env, null, MAIN, "-p", new File(top, "lib").getPath(), "-v");
        assertTrue(r.out, r.out.contains("lib/a.jar\n  original md5=" + md5("a") + "\n  current md5=" + md5("modified") + "\n"));
        r = TestEnv.run(env, null, MAIN, "-p", "etc");
        assertTrue(r.out, r.out.contains("Modified files\nTotal: 0\n"));
        // A path under PERF_TOP with no listed files is only a notice and exits 0. A path outside
        // PERF_TOP exits 255.
        r = TestEnv.run(env, null, MAIN, "-p", "docs");
        assertEquals(0, r.code);
        assertTrue(r.out, r.out.contains("is not listed in the checksum database"));
        r = TestEnv.run(env, null, MAIN, "-p", "nowhere");
        assertEquals(255, r.code);
        assertTrue(r.out, r.out.contains("The path is not under PERF_TOP."));
    }

    @Test
    public void unreadableFilesAreCounted() throws Exception {
        // mem.bin is a symbolic link beside b.jar that points to /proc/self/mem. On Linux that
        // file exists but cannot be read from its start, so no digest can be computed.
        Files.createSymbolicLink(new File(top, "lib/b.jar").toPath().resolveSibling("mem.bin"), new File("/proc/self/mem").toPath());
        // Replaces the database so mem.bin is the only listed file.
        write(".patch/cksum.db", "lib/mem.bin=" + md5("x") + "\n");
        TestEnv.Result r = TestEnv.run(env, null, MAIN, "-a");
        assertTrue(r.out, r.out.contains("Files that cannot be checked\nCannot calculate the MD5 checksum of "));
        assertTrue(r.out, r.out.contains("mem.bin.\nTotal: 1\n"));
    }

    @Test
    public void usageErrorsExit() throws Exception {
        TestEnv.Result r = TestEnv.run(env, null, MAIN, "-p", "lib", "-a");
        assertEquals(255, r.code);
        assertTrue(r.out, r.out.contains("Specify either -p or -a, not both."));
        assertTrue(TestEnv.run(env, null, MAIN, "-h").out.contains("Usage: checksum"));

        // A missing database and a directory in its place give different messages, both with exit
        // code 255.
        new File(top, ".patch/cksum.db").delete();
        r = TestEnv.run(env, null, MAIN, "-a");
        assertEquals(255, r.code);
        assertTrue(r.out, r.out.contains("The checksum database cannot be found in " + new File(top, ".patch")));
        new File(top, ".patch/cksum.db").mkdir();
        r = TestEnv.run(env, null, MAIN, "-a");
        assertEquals(255, r.code);
        assertTrue(r.out, r.out.contains("Cannot read the checksum database "));

        // A null value leaves PERF_TOP unset in the child, as the asserted message shows.
        env.put("PERF_TOP", null);
        r = TestEnv.run(env, null, MAIN, "-a");
        assertEquals(255, r.code);
        assertTrue(r.out, r.out.contains("The environment variable PERF_TOP is not set."));
    }
}
