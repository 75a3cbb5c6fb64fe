/*
 * Runs a SocketClientSimpleImpl against a SocketServerSimpleImpl that is started on a free port
 * before each case and shut down after it. The server serves String. A SocketRequest names a
 * class, a method, its parameter types and its arguments, and the reply carries the result of that
 * call. A request the server will not serve reaches the client as a SocketException, and the
 * server keeps running.
 */
package com.platform.perf.commons.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.platform.perf.commons.TestEnv;

public class SocketClientTest {
    private SocketServerSimpleImpl server;
    private SocketClient client;

    @Before
    public void setUp() throws Exception {
        int port = TestEnv.freePort();
        // String.class is the only class this server serves, which the refused cases rely on.
        server = new SocketServerSimpleImpl(port, String.class);
        server.startup();
        client = new SocketClientSimpleImpl("localhost", port);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private static SocketRequest concat(String method, String value) {
        // Builds a call of the named method on String taking one String argument.
        return new SocketRequest(String.class, method, new Class<?>[] { String.class }, new Object[] { value });
    }

    @Test
    public void callsAMethodOnTheServer() throws Exception {
        assertEquals("abc", client.execute(concat("concat", "abc")).getResult());
        // The handler variant returns the result itself instead of the response object.
        assertEquals("xyz", client.execute(concat("concat", "xyz"), new GenericSocketResponseHandler<String>()));
    }

    @Test
    public void aMissingMethodGivesNoResultAndTheServerGoesOn() throws Exception {
        try {
            // String has no such method, so no response comes back; the call after the catch shows
            // the server still answers.
            client.execute(concat("noSuchMethod", "abc"));
            fail();
        } catch (SocketException e) {
            // no response
        }
        assertEquals("ok", client.execute(concat("concat", "ok")).getResult());
    }

    @Test
    public void onlyTheServedClassesAndPlainValuesAreTaken() throws Exception {
        // The first request names a class other than String; the second passes a File argument,
        // which is not a plain value.
        SocketRequest[] refused = { new SocketRequest(StringBuilder.class, "append", new Class<?>[] { String.class }, new Object[] { "x" }),
                new SocketRequest(String.class, "valueOf", new Class<?>[] { Object.class }, new Object[] { new java.io.File("f") }) };
        for (SocketRequest request : refused) {
            try {
                client.execute(request);
                fail(request.getRequestMethod());
            } catch (SocketException e) {
                // no response
            }
        }
        // An Integer counts as a plain value and is accepted, so the refusal above came from the
        // File argument, not from valueOf.
        assertEquals("7", client.execute(new SocketRequest(String.class, "valueOf", new Class<?>[] { Object.class }, new Object[] { 7 })).getResult());
    }
}
