/*
 * DataAccessException subtype that adds no state; its four constructors pass message and cause
 * straight to the parent.
 */
package com.platform.perf.commons.jdbc;

public class FocusDataAccessException extends DataAccessException {

	public FocusDataAccessException(){
		super();
	}
	
	public FocusDataAccessException(String message){
		super(message);
	}
	
	public FocusDataAccessException(Throwable cause){
		super(cause);
	}
	
	public FocusDataAccessException(String message, Throwable cause){
		super(message, cause);		
	}
	
}
