/*
 * Checks how SharedConnection holds back commit and close on the underlying Connection while
 * callers still hold it. The underlying connection is a dynamic proxy that records each method
 * name called on it. The assertions compare that recorded list after each step.
 */
package com.platform.perf.commons.datasourcetools;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class SharedConnectionTest {
    private final List<String> calls = new ArrayList<String>();
    private final SharedConnection shared = new SharedConnection();

    @Before
    public void setUp() {
        // The handler returns null for every call, which only suits Connection methods returning
        // void or an object; a method returning a primitive would fail on unboxing.
        shared.setConnection((Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Connection.class },
                (proxy, method, args) -> {
                    calls.add(method.getName());
                    return null;
                }));
    }

    @Test
    public void commitsWhenTheLastUserCommitsOrReleases() throws Exception {
        // Two callers hold the connection. The first commit reaches nothing, and only the second
        // one is passed on as a real commit.
        shared.getConnection();
        shared.getConnection();
        shared.commit();
        assertEquals(0, calls.size());
        shared.commit();
        assertEquals(List.of("commit"), calls);

        // One more commit and a release reach nothing; the second release brings the second real
        // commit.
        shared.commit();
        shared.release();
        assertEquals(List.of("commit"), calls);
        shared.release();
        assertEquals(List.of("commit", "commit"), calls);
    }

    @Test
    public void closesOnlyAfterTheLastRelease() throws Exception {
        shared.getConnection();
        shared.getConnection();
        // Close is held back while two callers hold the connection: nothing reaches the proxy
        // until the second release, which closes it.
        shared.close();
        shared.release();
        assertEquals(0, calls.size());
        shared.release();
        assertEquals(List.of("close"), calls);
    }

    @Test
    public void commitsWhenTheTransactionIsFull() throws Exception {
        // With a transaction size of 100, 60 updates stay below it. Adding 50 brings the count to
        // 110, which passes the size and commits.
        shared.setTransactionSize(100);
        shared.incrementUpdateCount(60);
        assertEquals(0, calls.size());
        shared.incrementUpdateCount(50);
        assertEquals(List.of("commit"), calls);
    }
}
