package com.platform.perf.commons.datasourcetools;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts the credentials of datasource.xml with AES-128, Base64 encoded. It logs
 * nothing and needs no perf environment; text that does not decrypt is returned unchanged.
 */
public class AesEncrypterWithoutLog {
    private static final byte[] AES_KEY = "PerfDataSrcKey16".getBytes(StandardCharsets.US_ASCII);
    private static AesEncrypterWithoutLog instance = null;

    private final String algorithm;
    private final byte[] key;

    protected AesEncrypterWithoutLog(String algorithm, byte[] key) {
        this.algorithm = algorithm;
        this.key = key;
    }

    protected AesEncrypterWithoutLog() {
        this("AES", AES_KEY);
    }

    public static synchronized AesEncrypterWithoutLog getInstance() {
        if (instance == null) {
            instance = new AesEncrypterWithoutLog();
        }
        return instance;
    }

    private byte[] run(int mode, byte[] input) throws Exception {
        // A new Cipher is made on each call because Cipher objects are not thread-safe and this
        // instance is shared. PKCS5 padding accepts input of any length.
        Cipher cipher = Cipher.getInstance(algorithm + "/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, algorithm));
        return cipher.doFinal(input);
    }

    public String encrypt(String text) {
        try {
            // A null text throws inside the try, so it reaches failed and comes back as null.
            return Base64.getEncoder().encodeToString(run(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            failed(text, e);
            return text;
        }
    }

    public String decrypt(String text) {
        try {
            // Text that is not Base64, or does not decrypt with this key, is returned unchanged. A
            // plain-text credential therefore passes through as it is.
            return new String(run(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            failed(text, e);
            return text;
        }
    }

    /** Called when a text does not encrypt or decrypt; this class keeps silent. */
    protected void failed(String text, Exception e) {
    }
}
