/*
 * A mutable bean holding one data source's settings, with one getter and setter per field and no
 * checks.
 */
package com.platform.perf.commons.jdbc;

/**
 * The settings of one data source of datasource.xml.
 */
public class DataSourceConfig {
	private String name;
	private String driver;
	private String url;
	private String username;
	private String password;
	/**
	 * Marks this entry as the default data source.
	 */
	private boolean def;
	/**
	 * Path to the trusted CA; its accessors are spelled gettrustedCaPath and settrustedCaPath, and
	 * callers must use those exact names.
	 */
	private String trustedCaPath;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDriver() {
		return driver;
	}

	public void setDriver(String driver) {
		this.driver = driver;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isDef() {
		return def;
	}

	public void setDef(boolean def) {
		this.def = def;
	}

	public String gettrustedCaPath() {
		return trustedCaPath;
	}

	public void settrustedCaPath(String trustedCaPath) {
		this.trustedCaPath = trustedCaPath;
	}
}
