/*
 * Binds values like the PostgreSQL setter, but first cuts a value bound to a VARCHAR parameter
 * down to that parameter's declared precision.
 */
package com.platform.perf.commons.jdbc.parametersetter;

import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class VerticaParameterSetter implements ParameterSetter {
	
	@Override
	public void setParameter(PreparedStatement ps, int idx, Object param)
			throws SQLException {
		if(param!= null){
			ParameterMetaData pmd = ps.getParameterMetaData();
			if (pmd.getParameterTypeName(idx).equalsIgnoreCase("VARCHAR")) {// 判断是否为VARCHAR类型
				int maxLength = pmd.getPrecision(idx);
				// With precision 10, "abcdefghijkl" becomes "abcdefghij"; a truncated non-string
				// value is bound as its string form, while shorter values keep their type.
				if (param.toString().length() > maxLength) {
					param = param.toString().substring(0, maxLength);
				}
			}
			ps.setObject(idx ,param);
		}else{
			ps.setNull(idx, java.sql.Types.NULL);
		}
	}

}
