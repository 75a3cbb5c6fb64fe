/*
 * A checked exception for reader failures, built from either a message or a cause.
 */
package com.platform.perf.dataloader;

public class ReaderException extends Exception {
    private static final long serialVersionUID = 1L;

    public ReaderException(String message) {
        super(message);
    }

    public ReaderException(Throwable cause) {
        super(cause);
    }
}
