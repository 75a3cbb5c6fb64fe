/*
 * Maps a SQLException to a DataAccessException by its SQL state. The state is matched against each
 * name's code list in mapProperties, and the class registered under that name in mapClass is built
 * reflectively with the exception as its cause. Both maps must be set before the first call.
 */
package com.platform.perf.commons.jdbc;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * 通过DatabaseState异常转换器
 *
 */
public class SQLStateTransformer extends SQLExceptionTransformer{
	
	@Override
	public DataAccessException transformer(SQLException ex) {
		DataAccessException dae = null;
		//获取异常的state状态码
		String sqlState = null;
		sqlState = ex.getSQLState();
		// If the top exception has no state, only the first chained exception is tried, and ex
		// then points at it, so that exception becomes the cause of whatever is built.
		if ( sqlState == null ) {
			ex = ex.getNextException();
			if ( ex != null ) {
				sqlState = ex.getSQLState();
			}
		}	
		//根据state状态码找到所对应的异常类型
		if ( sqlState != null ) {
			// Names are visited in the map's order, which for the factory's LinkedHashMap is XML
			// order; if "23505" is listed under two names, the earlier one wins.
			for ( Iterator iterator = mapProperties.keySet().iterator(); iterator.hasNext(); ) {
				String key = (String) iterator.next();
				List sqlStates = mapProperties.get(key);
				if ( sqlStates != null && sqlStates.contains(sqlState) ) {
					//获取所对应的异常类
					Class clazz = mapClass.get(key);
					// The class needs a public constructor taking a Throwable; if it has none or
					// construction throws, dae stays null.
					try {
						//获取含throwable参数的构造函数
						Constructor constructor = clazz.getConstructor( new Class[] { Throwable.class } );
						//实例化所对应的异常
						Object obj = constructor.newInstance(new Object[] { ex });
						if ( obj != null ) {
							dae = (DataAccessException) obj;
						}				
					}catch (InstantiationException | SecurityException | NoSuchMethodException//NOSONAR
							| IllegalArgumentException | InvocationTargetException | IllegalAccessException e) {//NOSONAR

					}
					//只使用第一个匹配的异常类型
					break;
				}
			}
		}else{
			//state码为空，UnknowDataAccessException
			dae = new UnknowDataAccessException();
		}
		//state码为不空，但是没有属性对应的异常
		if ( dae == null ) {
			// Reached when the state matched no list or the matched class could not be built;
			// unlike the no-state branch, this keeps ex as the cause.
			dae = new UnknowDataAccessException(ex);
		}
		return dae;
	}

}
