/*
 * A checked exception for socket calls that always carries both a message and a cause.
 */
package com.platform.perf.commons.socket;

public class SocketException extends Exception {
    private static final long serialVersionUID = 1L;

    public SocketException(String message, Throwable cause) {
        super(message, cause);
    }
}
