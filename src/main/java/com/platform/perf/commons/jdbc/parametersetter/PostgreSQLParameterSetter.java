/*
 * Works like the generic setter, except that nulls are bound with Types.NULL rather than
 * Types.VARCHAR.
 */
package com.platform.perf.commons.jdbc.parametersetter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class PostgreSQLParameterSetter implements ParameterSetter {

	@Override
	public void setParameter(PreparedStatement ps, int idx, Object param)
			throws SQLException {
		
		if ( param != null ) ps.setObject(idx, param );
			
		else ps.setNull(idx, java.sql.Types.NULL);
		
	}

}
