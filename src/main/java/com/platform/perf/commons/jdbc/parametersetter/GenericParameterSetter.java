/*
 * Default setter: it binds non-null values with setObject, letting the driver choose the SQL type,
 * and binds null as a VARCHAR-typed null.
 */
package com.platform.perf.commons.jdbc.parametersetter;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

public class GenericParameterSetter implements ParameterSetter {

	@Override
	public void setParameter(PreparedStatement ps, int idx, Object param)
			throws SQLException {

		if(param != null) ps.setObject(idx, param);
		else ps.setNull(idx, Types.VARCHAR);

	}

}
