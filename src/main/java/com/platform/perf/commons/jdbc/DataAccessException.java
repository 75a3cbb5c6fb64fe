/*
 * An unchecked exception for failed data access; its four constructors map directly onto those of
 * RuntimeException.
 */
package com.platform.perf.commons.jdbc;

public class DataAccessException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public DataAccessException() {
        super();
    }

    public DataAccessException(String message) {
        super(message);
    }

    public DataAccessException(Throwable cause) {
        super(cause);
    }

    public DataAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
