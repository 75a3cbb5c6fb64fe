/*
 * DataAccessException subtype with no state of its own; each of its four constructors hands
 * message and cause to the parent.
 */
package com.platform.perf.commons.jdbc;

public class IgnoreDataAccessException extends DataAccessException {

	public IgnoreDataAccessException(){
		super();
	}
	
	public IgnoreDataAccessException(String message){
		super(message);
	}
	
	public IgnoreDataAccessException(Throwable cause){
		super(cause);
	}
	
	public IgnoreDataAccessException(String message, Throwable cause){
		super(message, cause);		
	}
	
}
