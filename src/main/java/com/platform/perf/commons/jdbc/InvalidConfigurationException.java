/*
 * An unchecked exception that wraps the cause of a configuration failure.
 */
package com.platform.perf.commons.jdbc;

public class InvalidConfigurationException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public InvalidConfigurationException(Throwable cause) {
        super(cause);
    }
}
