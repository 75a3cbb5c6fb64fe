/*
 * A single shared instance that Base64-encodes licence messages as UTF-8.
 */
package com.platform.perf.commons.security;

import com.platform.perf.commons.util.Logger;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 encoding of the messages passed to the licence command.
 */
public class Base64Handler extends SecurityHandler {
    private static Base64Handler instance = null;
    private Logger logger = null;

    private Base64Handler() {
    }

    public static synchronized Base64Handler getInstance(Logger log) {
        if (instance == null) {
            instance = new Base64Handler();
        }
        // The logger is replaced on every call, so the shared instance uses the logger of its most
        // recent caller.
        instance.logger = log;
        return instance;
    }

    @Override
    protected String encode4j(String msg) throws PerfSecurityException {
        // Null is rejected with the handler's own exception rather than a NullPointerException.
        // Example: "ab" encodes to "YWI=".
        if (msg == null) {
            throw new PerfSecurityException("Nothing to encode");
        }
        return Base64.getEncoder().encodeToString(msg.getBytes(StandardCharsets.UTF_8));
    }
}
