/*
 * Turns a SQLException into a DataAccessException chosen by its vendor error code, using the
 * inherited code lists and classes.
 */
package com.platform.perf.commons.jdbc;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.List;

public class ErrorCodeTransformer extends SQLExceptionTransformer{

	@Override
	public DataAccessException transformer(SQLException ex) {
		
		DataAccessException dae = null;
		
		// Codes are compared as decimal strings, so 1017 becomes "1017". The first key whose list
		// holds the code decides, and the loop stops there even if construction fails.
		String errorCode = String.valueOf(ex.getErrorCode());
		for(String key : mapProperties.keySet()){
			List errorCodes = mapProperties.get(key);
			if(errorCodes != null && errorCodes.contains(errorCode)){
				Class clazz = mapClass.get(key);
				try {
					Constructor constructor = clazz.getConstructor(new Class[]{Throwable.class});
					Object obj = constructor.newInstance(ex);
					if(obj != null){
						dae = (DataAccessException)obj;
					}
				} catch (InstantiationException e) {
				} catch (SecurityException e) {
				} catch (NoSuchMethodException e) {
				} catch (IllegalArgumentException e) {
				} catch (InvocationTargetException e) {
				} catch (IllegalAccessException e) {
				}
				
				break;
			}
		}
		
		// No match, or a class without a public Throwable constructor or one that fails to build,
		// yields UnknowDataAccessException wrapping ex.
		if(dae == null){
			dae = new UnknowDataAccessException(ex);
		}
		
		return dae;
	}

}
