/*
 * A File subclass plus static helpers that test a path for existence or for being a directory.
 */
package com.platform.perf.commons.util.cwe;

import java.io.File;

public class CWESafeFile extends File {
    private static final long serialVersionUID = 1L;

    public CWESafeFile(String path) {
        super(path);
    }

    public static boolean fileExists(String path) {
        // The static helpers build a plain File each call, not a CWESafeFile.
        return new File(path).exists();
    }

    public static boolean isDirectory(String path) {
        return new File(path).isDirectory();
    }
}
