package com.platform.perf.commons.datasourcetools;

import java.nio.charset.StandardCharsets;

/**
 * DES for the credentials of data sources whose Cipher is des56.
 */
public class DesEncrypter extends AesEncrypter {
    private static final byte[] DES_KEY = "PerfDes8".getBytes(StandardCharsets.US_ASCII);
    private static DesEncrypter instance = null;

    private DesEncrypter() {
        // Only the algorithm and key differ from AES. The ECB/PKCS5 mode, the Base64 form and the
        // logging are inherited.
        super("DES", DES_KEY);
    }

    public static synchronized DesEncrypter getInstance() {
        if (instance == null) {
            instance = new DesEncrypter();
        }
        return instance;
    }
}
