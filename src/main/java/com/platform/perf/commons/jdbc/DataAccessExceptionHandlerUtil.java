/*
 * Loads handler.xml from the classpath in the constructor, mapping each named handler to its class
 * and to the exception classes it covers, then routes a DataAccessException either to a newly
 * built handler or back to the caller. Both maps are filled only by configure and keep XML order,
 * which fixes the order in which handle checks them.
 */
package com.platform.perf.commons.jdbc;

import com.platform.perf.commons.util.IOUtil;
import com.platform.perf.commons.util.Logger;
import com.platform.perf.commons.util.LoggerManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataAccessExceptionHandlerUtil{
	
	private Logger logger = LoggerManager.getLogger(DataAccessExceptionHandlerUtil.class);
	
	/**
	 * Maps a handler name to its handler class; a repeated Name replaces the class but keeps its
	 * first position.
	 */
	private Map<String, Class> mapHandler = new LinkedHashMap<String, Class>();
	
	private Map<String, List> mapEx = new LinkedHashMap<String, List>();
	
	public DataAccessExceptionHandlerUtil(){
		
		String filename = "/com/platform/perf/commons/jdbc/handler.xml";
		InputStream is = TransformerFactory.class.getResourceAsStream(filename);
		
		try {
			configure(is);
		} finally {
			IOUtil.closeQuietly(is);
		}
	}
	
	/**
	 * Matching is by exact class, so subclasses of a listed exception don't match. Only a match
	 * under the name ignore, in any case, is delegated; anything else is rethrown unchanged, which
	 * requires DataAccessException to be unchecked.
	 */
	public final void handle(Object obj, DataAccessException dae){
		for(String name : mapEx.keySet()){
			List<Class> list = mapEx.get(name);
			if(list.contains(dae.getClass()) &&
				name.equalsIgnoreCase("ignore")){
				Class clazz = mapHandler.get(name);
				try {
					// A fresh instance is built on each call through the public no-argument
					// constructor; failures here or inside the handler come back wrapped in
					// RuntimeException.
					DataAccessExceptionHandler handler = (DataAccessExceptionHandler)clazz.newInstance();
					handler.handle(obj, dae);
					return;
				} catch (InstantiationException e) {
					throw new RuntimeException(e);
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				} catch (Exception e){
					throw new RuntimeException(e);
				}
			}
		}
		
		throw dae;
	}
	
	public final void handle(Object obj, DataAccessExceptionHandler handler, DataAccessException dae) {
		try {
			handler.handle(obj, dae);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	@SuppressWarnings("deprecation")
	private void configure(InputStream is){
		try {
			org.dom4j.io.SAXReader reader = new org.dom4j.io.SAXReader(false);
			org.dom4j.Document document = reader.read(is);
			org.dom4j.Element rootEle = document.getRootElement();

			for (Iterator iHandler = rootEle.elementIterator("Handler"); iHandler.hasNext();) {
				org.dom4j.Element eleTran = (org.dom4j.Element) iHandler.next();
				
				String handlerName = eleTran.valueOf("@Name");
				String handlerClassName = eleTran.valueOf("@Class");
				Class clazz = Class.forName(handlerClassName);
				mapHandler.put(handlerName, clazz);
				
				List<Class> list = new ArrayList<Class>();
				for (Iterator iProp = eleTran.elementIterator("Property"); iProp.hasNext();) {
					org.dom4j.Element eleProp = (org.dom4j.Element) iProp.next();
					String exClassName = eleProp.valueOf("@Class");
					Class exClass = Class.forName(exClassName);
					list.add(exClass);
				}
				mapEx.put(handlerName, list);
			}
			
			if(logger.isDebugEnabled()){
				logger.debug("mapHandler:" + mapHandler);
				logger.debug("mapEx:" + mapEx);
			}
		}
		catch (Exception ex) {
			// A parse error or an unknown class name makes the constructor fail.
			throw new InvalidConfigurationException(ex);
		}
	}
	
}
