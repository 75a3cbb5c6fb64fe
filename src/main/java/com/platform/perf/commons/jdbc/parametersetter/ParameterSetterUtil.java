/*
 * Singleton registry mapping the string form of a data source type to a ParameterSetter. The
 * constructor reads a classpath properties file whose keys are those type strings and whose values
 * are setter class names. setParameter looks up the setter for a type and delegates the bind to
 * it; types with no entry get GenericParameterSetter.
 */
package com.platform.perf.commons.jdbc.parametersetter;

import com.platform.perf.commons.jdbc.DataSourceType;
import com.platform.perf.commons.util.Logger;
import com.platform.perf.commons.util.LoggerManager;

import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ParameterSetterUtil {

	private Logger logger = LoggerManager.getLogger(ParameterSetterUtil.class);
	
	private static ParameterSetterUtil util = new ParameterSetterUtil();
	
	private Map<String, ParameterSetter> setters = new HashMap<String, ParameterSetter>();

	private ParameterSetterUtil(){

		// load parameter setter config
		InputStream is = ParameterSetterUtil.class.getResourceAsStream("/com/platform/perf/commons/jdbc/parametersetter/setter.properties");
		Properties props = new Properties();
		try{
			
			props.load(is);
			
			// If a class cannot be loaded, has no usable no-argument constructor or is not a
			// ParameterSetter, the error is logged and the generic setter is registered for that
			// key instead.
			for(Object key : props.keySet()){
				
				String className = props.getProperty(key.toString());
				ParameterSetter setter;
				try{
					setter = (ParameterSetter)Class.forName(className).newInstance();
				}catch(Exception e){
					logger.error(e);
					
					setter = new GenericParameterSetter();
				}
				
				setters.put(key.toString(), setter);
			}
			
		}catch(IOException e){
			// If the file cannot be read, no entries are added, so every type later falls back to
			// the generic setter on lookup.
			logger.error(e);
		}finally{
			try{
				is.close();
			}catch(Exception e){
				
			}
		}

	}
	
	public static ParameterSetterUtil getInstance(){
		return util;
	}
	
	public synchronized ParameterSetter getParameterSetter(DataSourceType dataSourceType){
		// A missing type is logged once and then cached with the generic setter, so later calls
		// skip the log. The HashMap is used under the instance's lock.
		if(!setters.containsKey(dataSourceType.toString())){
			logger.error("Cannot find the instance of ParameterSetter with given DataSourceType instance " + dataSourceType + " .");
			
			// set default setter
			ParameterSetter setter = new GenericParameterSetter();
			setters.put(dataSourceType.toString(), setter);
		}
		
		// After the check above, every key is present, so this never returns null.
		return setters.get(dataSourceType.toString());
	}
	
	/**
	 * Each call goes through the synchronized lookup, so binding many values takes the instance
	 * lock once per value.
	 */
	public void setParameter(DataSourceType dataSourceType, PreparedStatement ps, int idx, Object param) throws SQLException{
		
		ParameterSetter setter = this.getParameterSetter(dataSourceType);
		setter.setParameter(ps, idx, param);
		
	}
	
}
