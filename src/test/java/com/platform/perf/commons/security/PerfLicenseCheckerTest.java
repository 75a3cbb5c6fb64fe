/*
 * Drives PerfLicenseChecker.isLicensed against a lic_check command placed under the directory that
 * the PERF_TOP property names, and checks the message each refusal gives. The checker keeps the
 * command's location in a static cmd field, so setUp and tearDown clear that field, and tearDown
 * deletes the file. answer writes a shell script that prints a RESULT line and a reason on
 * standard error, which lets each case control the reply.
 */
package com.platform.perf.commons.security;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.platform.perf.commons.TestEnv;
import com.platform.perf.commons.util.PseudoLogger;

/** Every answer here is a refusal: the stand-in always refuses, and so does each test command. */
public class PerfLicenseCheckerTest {
    /**
     * The path holds the same 10.2 that check() passes as the version.
     */
    private final File command = new File(System.getProperty("PERF_TOP"), "10.2/etc/lic_check");
    private final PerfLicenseChecker checker = PerfLicenseChecker.getInstance(new PseudoLogger());

    @Before
    public void setUp() throws Exception {
        TestEnv.resetConf();
        forgetCommand();
    }

    @After
    public void tearDown() throws Exception {
        command.delete();
        forgetCommand();
    }

    /** The checker finds its command once per JVM; each case here places its own. */
    private static void forgetCommand() {
        TestEnv.forget(PerfLicenseChecker.class, "cmd");
    }

    private String check() {
        return checker.isLicensed("license.dat", "perf_feature", "10.2", PerfLicenseChecker.CALLER_FLAG_NODE);
    }

    private void answer(String result) throws Exception {
        // The script always exits 0, so only the RESULT text and the standard error line shape the
        // answer.
        FileUtils.writeStringToFile(command, "#!/bin/sh\necho \"RESULT=" + result + "\"\necho refused by the test >&2\nexit 0\n",
                StandardCharsets.UTF_8);
        command.setExecutable(true);
    }

    @Test
    public void theStandInRefuses() throws Exception {
        // The script kept under stubs is copied into the command's place so the checker runs it as
        // it would the installed command.
        FileUtils.copyFile(new File("stubs/lic_check"), command);
        command.setExecutable(true);
        assertEquals("The license check command gave no result: No licence server is available: this stand-in grants no licence.", check());
        assertEquals("a refusal is not cached", "The license check command gave no result: No licence server is available: this stand-in grants no licence.", check());
    }

    @Test
    public void aMissingCommandIsARefusal() {
        // setUp placed no file, so the lookup fails and the refusal names the command.
        assertEquals("The license check command lic_check cannot be found.", check());
    }

    @Test
    public void answersOfTheCommandAreParsed() throws Exception {
        String invalid = "The answer of the license check command is not valid.";
        // A reply has the form tag|node#result#time, with the time in epoch seconds from date +%s;
        // each of the first three answers breaks one part and gets the generic invalid message.
        answer("pass|node#false#$(date +%s)");
        assertEquals("a wrong tag", invalid, check());
        answer("cmd|node#false");
        assertEquals("a wrong field count", invalid, check());
        // 120 seconds in the past is beyond the accepted age of 60 seconds.
        answer("cmd|node#false#$(( $(date +%s) - 120 ))");
        assertEquals("an answer older than 60 seconds", invalid, check());
        answer("cmd|node#false#$(date +%s)");
        // A well-formed false answer passes the command's standard error text through as the
        // reason.
        assertEquals("a false result gives the command's reason", "refused by the test", check());
    }
}
