/*
 * Checks the command-line encrypt and decrypt tools by capturing what their main methods print.
 * EncryptTool's cipher must differ from the input, must equal what EncryptToolWithoutLog prints
 * for the same text, and must decrypt back through DecryptToolWithoutLog. AesEncrypter.decrypt
 * must hand back input it cannot decrypt.
 */
package com.platform.perf.commons.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import com.platform.perf.commons.datasourcetools.AesEncrypter;

public class EncryptToolTest {
    /**
     * Swaps System.out for an in-memory stream while the tool runs and restores the old stream in
     * finally, so a tool that throws never leaves later output redirected. Trimming drops the
     * newline that println adds.
     */
    private static String run(Runnable main) {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            main.run();
        } finally {
            System.setOut(old);
        }
        return out.toString().trim();
    }

    @Test
    public void encryptToolTextDecryptsWithoutLog() {
        String cipher = run(() -> EncryptTool.main(new String[] { "secret" }));
        assertNotEquals("secret", cipher);
        // Equal output from both tools requires the same plaintext to give the same cipher text on
        // separate calls.
        assertEquals(cipher, run(() -> EncryptToolWithoutLog.main(new String[] { "secret" })));
        assertEquals("secret", run(() -> DecryptToolWithoutLog.main(new String[] { cipher })));
    }

    @Test
    public void textThatDoesNotDecryptComesBackUnchanged() {
        // Decrypt falls back to its input rather than failing, both for plain words and for a
        // padded Base64-style string that is not this encrypter's output.
        assertEquals("plain", AesEncrypter.getInstance().decrypt("plain"));
        assertEquals("bm90IGNpcGhlcg==", AesEncrypter.getInstance().decrypt("bm90IGNpcGhlcg=="));
    }
}
