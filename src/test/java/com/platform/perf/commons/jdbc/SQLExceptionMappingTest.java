/*
 * Checks how the two transformers that TransformerFactory hands out by name, SQLState and
 * ErrorCode, turn an SQLException into IgnoreDataAccessException, FocusDataAccessException or
 * UnknowDataAccessException. The original exception is expected to be kept as the cause. byState
 * and byCode wrap the factory lookups. The last case checks how
 * DataAccessExceptionHandlerUtil.handle treats the Ignore and Focus results.
 */
package com.platform.perf.commons.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.Test;

import com.platform.perf.commons.TestEnv;

public class SQLExceptionMappingTest {
    private static DataAccessException byState(SQLException e) {
        return TransformerFactory.getInstance().getTransformer("SQLState").transformer(e);
    }

    private static DataAccessException byCode(int code) {
        // The state is the same in every call, so only the vendor code differs between the
        // errorCodeRules cases.
        return TransformerFactory.getInstance().getTransformer("ErrorCode").transformer(new SQLException("x", "HY000", code));
    }

    @Test
    public void derbyDuplicateKeyIsIgnored() throws Exception {
        // Set only by the catch; the second insert of key 1 is the statement expected to throw.
        SQLException duplicate = null;
        try (Connection c = TestEnv.reportDB();
                Statement st = c.createStatement()) {
            TestEnv.drop(st, "DUP_TEST");
            st.execute("create table DUP_TEST (ID int primary key)");
            st.execute("insert into DUP_TEST values (1)");
            st.execute("insert into DUP_TEST values (1)");
        } catch (SQLException e) {
            duplicate = e;
        }
        DataAccessException dae = byState(duplicate);
        assertEquals(IgnoreDataAccessException.class, dae.getClass());
        assertSame(duplicate, dae.getCause());
        // An ignored exception must pass through handle without being thrown, unlike the Focus
        // case in handleRethrowsWhatIsNotIgnored.
        new DataAccessExceptionHandlerUtil().handle(this, dae);
    }

    @Test
    public void sqlStateRules() {
        assertEquals(FocusDataAccessException.class, byState(new SQLException("gone", "08006")).getClass());
        SQLException outer = new SQLException("batch failed");
        // The outer exception has no state, so the Ignore result shows the transformer falls back
        // to the chained next exception.
        outer.setNextException(new SQLException("dup", "23505"));
        assertEquals("the state of the next exception", IgnoreDataAccessException.class, byState(outer).getClass());
        assertEquals(UnknowDataAccessException.class, byState(new SQLException("syntax", "42X01")).getClass());
        assertEquals(UnknowDataAccessException.class, byState(new SQLException("no state")).getClass());
        // An unknown transformer name gives null, not an exception.
        assertNull(TransformerFactory.getInstance().getTransformer("NoSuchTransformer"));
    }

    @Test
    public void errorCodeRules() {
        assertEquals(IgnoreDataAccessException.class, byCode(1062).getClass());
        assertEquals(FocusDataAccessException.class, byCode(1205).getClass());
        assertEquals(UnknowDataAccessException.class, byCode(4242).getClass());
    }

    @Test
    public void handleRethrowsWhatIsNotIgnored() {
        DataAccessException focus = byState(new SQLException("gone", "08006"));
        try {
            new DataAccessExceptionHandlerUtil().handle(this, focus);
            fail();
        } catch (DataAccessException e) {
            // handle rethrows the very instance it was given, not a wrapper.
            assertSame(focus, e);
        }
    }
}
