/*
 * Handler that drops the exception, so routing ends without throwing.
 */
package com.platform.perf.commons.jdbc;

public class IgnoreDataAccessExceptionHandler implements DataAccessExceptionHandler {
	
	public void handle(Object obj, DataAccessException dae){
		//do nothing
	}
	
}
