/*
 * Looks up a named data source's connection settings on every call, going through the
 * PerfDataSourceUtil singleton to its data source manager and reading one field from the returned
 * DataSourceConfig.
 */
package com.platform.perf.commons.jdbc;

/**
 * 读取链接数据库的配置数据
 *
 */
public class PerfParameters {
	String password = null;

	
	/**
	 * Nothing here catches errors, so any exception from the lookup reaches the caller through the
	 * throws clause.
	 */
	public String getUsername(String name) throws Exception{
		 DataSourceConfig dsc = PerfDataSourceUtil.getInstance().getDataSourceManager().getDataSourceConfig(name);
		 return dsc.getUsername();
	}
	
	public String getPassWord(String name) throws Exception{
		 DataSourceConfig dsc = PerfDataSourceUtil.getInstance().getDataSourceManager().getDataSourceConfig(name);
		 return dsc.getPassword();
	}
	
	public String getDriver(String name) throws Exception{
		 DataSourceConfig dsc = PerfDataSourceUtil.getInstance().getDataSourceManager().getDataSourceConfig(name);
		 return dsc.getDriver();
	}
	
	public String getUrl(String name) throws Exception{
		 DataSourceConfig dsc = PerfDataSourceUtil.getInstance().getDataSourceManager().getDataSourceConfig(name);
		 return dsc.getUrl();
	}
	
}
