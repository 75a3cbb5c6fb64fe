/*
 * Closes a resource without letting an IOException escape.
 */
package com.platform.perf.commons.util;

import java.io.Closeable;
import java.io.IOException;

public class IOUtil {
    public static void closeQuietly(Closeable closeable) {
        // Null is allowed, so callers can close resources that never opened.
        if (closeable == null) {
            return;
        }
        try {
            // Only IOException is swallowed; runtime exceptions from close still propagate.
            closeable.close();
        } catch (IOException e) {
            // ignored
        }
    }
}
