/*
 * Checks that ParameterSetterUtil picks a setter class by DataSourceType and that setParameter
 * binds values on a Derby connection. Two rows go through one prepared statement. Row 1 goes
 * through the Vertica setter with a string longer than its column, row 2 through the generic
 * setter with a null. The query then reads the names back in ID order.
 */
package com.platform.perf.commons.jdbc.parametersetter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

import com.platform.perf.commons.TestEnv;
import com.platform.perf.commons.jdbc.DataSourceType;

/** The setters bind values on a real Derby connection. */
public class ParameterSetterTest {
    @Test
    public void eachTypeGetsItsSetterAndBindsValuesAndNulls() throws Exception {
        ParameterSetterUtil util = ParameterSetterUtil.getInstance();
        // Vertica and PostgreSQL get setters of their own, while Derby falls to the generic one.
        assertEquals(VerticaParameterSetter.class, util.getParameterSetter(DataSourceType.VERTICA).getClass());
        assertEquals(PostgreSQLParameterSetter.class, util.getParameterSetter(DataSourceType.POSTGRESQL).getClass());
        assertEquals(GenericParameterSetter.class, util.getParameterSetter(DataSourceType.DERBY).getClass());

        try (Connection c = TestEnv.reportDB();
                Statement st = c.createStatement()) {
            TestEnv.drop(st, "SETTER_TEST");
            // NAME holds only 4 characters, so the 6-character value below tests the cut.
            st.execute("create table SETTER_TEST (ID int, NAME varchar(4))");
            try (PreparedStatement ps = c.prepareStatement("insert into SETTER_TEST values (?, ?)")) {
                util.setParameter(DataSourceType.VERTICA, ps, 1, 1);
                // The Vertica setter is expected to shorten "abcdef" to 4 characters, the column's
                // precision, instead of letting the insert fail.
                util.setParameter(DataSourceType.VERTICA, ps, 2, "abcdef");
                ps.executeUpdate();
                util.setParameter(DataSourceType.DERBY, ps, 1, 2);
                // A null value must bind as SQL NULL, which the read below checks.
                util.setParameter(DataSourceType.DERBY, ps, 2, null);
                ps.executeUpdate();
            }
            try (ResultSet rs = st.executeQuery("select NAME from SETTER_TEST order by ID")) {
                rs.next();
                assertEquals("cut to the column's precision", "abcd", rs.getString(1));
                rs.next();
                assertNull(rs.getString(1));
                // Exactly the two inserted rows come back.
                assertFalse(rs.next());
            }
        }
    }
}
