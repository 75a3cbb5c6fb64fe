package com.platform.perf.commons.datasourcetools;

import com.platform.perf.commons.util.LoggerManager;

/**
 * AES-128 for the credentials of datasource.xml, with the key of AesEncrypterWithoutLog; a text
 * that does not decrypt is logged and returned unchanged.
 */
public class AesEncrypter extends AesEncrypterWithoutLog {
    private static AesEncrypter instance = null;

    /**
     * This lets a subclass keep the logging while using another algorithm and key, as DesEncrypter
     * does.
     */
    protected AesEncrypter(String algorithm, byte[] key) {
        super(algorithm, key);
    }

    private AesEncrypter() {
        super();
    }

    public static synchronized AesEncrypter getInstance() {
        if (instance == null) {
            instance = new AesEncrypter();
        }
        return instance;
    }

    /**
     * Only the exception is written to the log, not the text that failed.
     */
    @Override
    protected void failed(String text, Exception e) {
        LoggerManager.getLogger(getClass()).error("Cannot encrypt or decrypt the text, it is used as it is: " + e);
    }
}
