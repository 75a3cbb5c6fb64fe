/*
 * Binds one value at a PreparedStatement parameter index; ParameterSetterUtil chooses an
 * implementation for each data source type.
 */
package com.platform.perf.commons.jdbc.parametersetter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public interface ParameterSetter {
	
	void setParameter(PreparedStatement ps, int idx, Object param) throws SQLException;

}
