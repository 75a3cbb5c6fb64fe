/*
 * Accepts any object and exception and does nothing with them, so calling it has no effect.
 */
package com.platform.perf.commons.jdbc;

/**
 * 对所获取的异常执行相应的策略
 *
 */
public class UnknowDataAccessExceptionHandler implements DataAccessExceptionHandler {

	@Override
	public void handle(Object obj, DataAccessException dae) {
		//不处理任何东西
	}

}
