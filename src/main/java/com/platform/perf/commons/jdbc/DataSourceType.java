/*
 * Supported database types, each tied to the driver class name that identifies it.
 * DataSourceManager matches configured drivers against these ignoring case and uses the constant
 * names in DB.<NAME>. keys.
 */
package com.platform.perf.commons.jdbc;

public enum DataSourceType {
	POSTGRESQL("org.postgresql.Driver"),
	ORACLE("oracle.jdbc.driver.OracleDriver"),
	MYSQL("org.gjt.mm.mysql.Driver"),
	DERBY("org.apache.derby.jdbc.ClientDriver"),
	SQLSERVER("com.microsoft.sqlserver.jdbc.SQLServerDriver"),
	VERTICA("com.vertica.jdbc.Driver"),
	DB2("com.ibm.db2.jcc.DB2Driver"),
	ELASTICSEARCH("org.elasticsearch"),
	MYSQL5("com.mysql.jdbc.Driver"),//mysql
	MYSQL8("com.mysql.cj.jdbc.Driver"),//mysql
    MARIADB("org.mariadb.jdbc.Driver");
	
	public final String driver;
	
	private DataSourceType(String driver){
		this.driver = driver;
	}
	
}
