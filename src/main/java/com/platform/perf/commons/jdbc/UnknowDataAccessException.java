/*
 * Fallback exception that SQLStateTransformer returns when no configured type applies; each
 * constructor passes its arguments to the matching superclass constructor.
 */
package com.platform.perf.commons.jdbc;

/**
 * UnknowDataAccessException
 * 
 */
public class UnknowDataAccessException extends DataAccessException {

	public UnknowDataAccessException() {
		super();
	}

	public UnknowDataAccessException(String message) {
		super(message);
	}

	public UnknowDataAccessException(Throwable cause) {
		super(cause);
	}

	public UnknowDataAccessException(String message, Throwable cause) {
		super(message, cause);
	}

}
