/*
 * Runs shell commands through CommandWrapper and checks that the exit code comes back with stdout
 * and stderr captured by separate readers and the given environment applied, that an overrunning
 * command is stopped with -1, and that output with no reader attached does not stall it.
 */
package com.platform.perf.commons.util.cmdexec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CommandWrapperTest {
    @Test
    public void returnsTheExitCodeWithBothOutputs() throws Exception {
        CommandWrapper wrapper = new CommandWrapper();
        DefaultOutputReader out = new DefaultOutputReader();
        DefaultOutputReader err = new DefaultOutputReader("UTF-8");
        wrapper.setStdoutReader(out);
        wrapper.setStderrReader(err);
        assertEquals(3, wrapper.exec(new String[] { "sh", "-c", "echo out; echo \"$GREETING\" >&2; exit 3" }, new String[] { "GREETING=héllo" }));
        assertEquals("out\n", out.getBuffer().toString());
        assertEquals("héllo\n", err.getBuffer().toString());
    }

    @Test
    public void killsACommandPastItsTimeOut() throws Exception {
        long start = System.currentTimeMillis();
        assertEquals(-1, new CommandWrapper().exec(new String[] { "sleep", "20" }, null, 300));
        // This fails only if the call waited out the full 20-second sleep instead of stopping at
        // the 300 time-out.
        assertTrue(System.currentTimeMillis() - start < 10000);
    }

    @Test
    public void outputWithoutAReaderIsDrained() throws Exception {
        // A million bytes on each stream is more than a pipe buffer holds, so the command can
        // finish only if the wrapper drains both streams itself.
        assertEquals(0, new CommandWrapper().exec(new String[] { "sh", "-c", "head -c 1000000 /dev/zero; head -c 1000000 /dev/zero >&2" }, null, 10000));
    }
}
