/*
 * Callback contract for reacting to a DataAccessException raised for obj.
 */
package com.platform.perf.commons.jdbc;

public interface DataAccessExceptionHandler {
	
	public void handle(Object obj, DataAccessException dae);
	
}
