/*
 * Base for translators that turn a SQLException into a DataAccessException. It holds two maps that
 * share the same exception names as keys: one maps a name to its exception class, the other maps
 * it to the error codes that select it. TransformerFactory fills both maps before it hands a
 * transformer out.
 */
package com.platform.perf.commons.jdbc;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * DatabaseState异常转换实现
 *
 */
public abstract class SQLExceptionTransformer {
	 
	//异常Map，key为异常名称，value为异常的类
	protected Map<String, Class> mapClass;

	//错误码Map，key为异常名字，value为错误码集合
	protected Map<String, List> mapProperties;
	
	public abstract DataAccessException transformer(SQLException ex);

	public Map<String, Class> getMapClass() {
		return mapClass;
	}

	public void setMapClass(Map<String, Class> mapClass) {
		this.mapClass = mapClass;
	}

	public Map<String, List> getMapProperties() {
		return mapProperties;
	}

	public void setMapProperties(Map<String, List> mapProperties) {
		this.mapProperties = mapProperties;
	}
	
}
