/*
 * Checks event logging to an event manager found through the EVENT_MANAGER_CONF table, and the
 * event messages sent to it. EventManagerStub answers each request with a chosen reply code and
 * keeps the events it receives. LocateEventManager finds the manager from the table and caches it
 * in loceventmgr.runtime under PERF_WORKDIR. The message tests write each message to a byte stream
 * and read it back.
 */
package com.platform.perf.commons.event;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.sql.Connection;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.platform.perf.commons.PerfHelper;
import com.platform.perf.commons.TestEnv;
import com.platform.perf.commons.util.Logger;
import com.platform.perf.commons.util.NodeEventHelper;
import com.platform.perf.commons.util.PseudoLogger;
import com.platform.perf.stubs.EventManagerStub;

public class EventLoggingTest {
    private EventManagerStub stub;
    /**
     * The locate cache file that LocateEventManager writes and reads again.
     */
    private final File cache = new File(System.getProperty("PERF_WORKDIR"), "loceventmgr.runtime");

    @Before
    public void setUp() throws Exception {
        TestEnv.useDerby();
        new File(System.getProperty("PERF_WORKDIR")).mkdirs();
        // Removes the cache and the table so each test starts with no event manager known.
        cache.delete();
        table(null);
    }

    @After
    public void tearDown() throws Exception {
        if (stub != null) {
            stub.stop();
        }
    }

    /** Makes EVENT_MANAGER_CONF point at the port, or drops it when port is null. */
    private void table(Integer port) throws Exception {
        try (Connection c = TestEnv.reportDB();
                Statement st = c.createStatement()) {
            TestEnv.drop(st, "EVENT_MANAGER_CONF");
            if (port != null) {
                // The table is recreated each time, so rows from an earlier test never remain.
                st.executeUpdate("create table EVENT_MANAGER_CONF (EVENT_MGR_HOST varchar(64), EVENT_MGR_PORT varchar(8), EVENT_MGR_ACTIVE char(1))");
                // An inactive row with the wrong port comes first, so locating must pick the
                // active row and not just the first.
                st.executeUpdate("insert into EVENT_MANAGER_CONF values ('localhost', '" + (port + 1) + "', 'N')");
                st.executeUpdate("insert into EVENT_MANAGER_CONF values ('localhost', '" + port + "', 'Y')");
            }
        }
    }

    private EventManagerStub stub(int code) throws Exception {
        // The stub replies to every request with the given code, and the table then points at its
        // port.
        stub = new EventManagerStub(0, code);
        stub.start();
        table(stub.getPort());
        return stub;
    }

    @Test
    public void eventsReachTheEventManagerAfterLogon() throws Exception {
        stub(0);
        IEventLogger logger = EventLoggerFactory.getInstance().getEvtLogger();
        TestEnv.InfoLogger log = new TestEnv.InfoLogger();
        // The logger returns the stub's reply code, 0.
        assertEquals(0, logger.logEvent(IEventLogger.ERROR, "WSM", "test", "ANA12000", "disk full", "open", log));
        NodeEventHelper helper = new NodeEventHelper(logger);
        assertEquals(0, helper.logEvent(IEventLogger.WARNING, "ANA12001", "second"));
        // Closes the factory's logger before the stub's events are checked.
        EventLoggerFactory.close();

        assertEquals(2, stub.events.size());
        Event first = stub.events.get(0);
        assertEquals("WSM", first.getType());
        assertEquals("test", first.getSource());
        assertEquals("ANA12000", first.getOperation());
        // ERROR is sent as severity "1" and WARNING, further down, as "2".
        assertEquals("1", first.getSeverity());
        assertEquals("open", first.getState());
        assertTrue(Math.abs(System.currentTimeMillis() - first.getCreateTime()) < 60000);
        Event second = stub.events.get(1);
        assertEquals("PLC", second.getType());
        // NodeEventHelper sends type PLC, with a source made of the host name and "_PLC".
        assertEquals(PerfHelper.getInstance().getHostName() + "_PLC", second.getSource());
        assertEquals("2", second.getSeverity());
        // The info line ends with each field quoted, in order, followed by a space.
        assertTrue(log.infos.get(0).endsWith("\"1\" \"WSM\" \"test\" \"ANA12000\" \"disk full\" \"open\" "));
    }

    @Test
    public void aReplyCodeOtherThanZeroIsReturned() throws Exception {
        stub(3);
        DefaultEventLogger logger = new DefaultEventLogger(true);
        logger.init();
        // A reply code other than 0 is returned as it is. After close, logEvent returns -1.
        assertEquals(3, logger.logEvent(IEventLogger.INFO, "WSM", "test", "ANA12000", "refused"));
        logger.close();
        assertEquals(-1, logger.logEvent(IEventLogger.INFO, "WSM", "test", "ANA12000", "after close"));
    }

    @Test
    public void withoutEventManagerTheMessageIsStillLogged() throws Exception {
        DefaultEventLogger logger = new DefaultEventLogger(false);
        logger.init();
        TestEnv.InfoLogger log = new TestEnv.InfoLogger();
        // With the event manager turned off, logEvent returns -1 but still writes the message to
        // the info logger.
        assertEquals(-1, logger.logEvent(IEventLogger.FATAL, "WSM", "test", "ANA12000", "nobody hears", "open", log));
        assertTrue(log.infos.get(0).contains("\"nobody hears\""));
    }

    @Test
    public void locatesFromTheTableThenFromItsCache() throws Exception {
        table(7011);
        LocateEventManager locate = new LocateEventManager(new PseudoLogger());
        // Only the active row is taken, and the result is written to the cache file.
        assertArrayEquals(new String[] { "localhost", "7011" }, locate.getEventLocate());
        assertTrue(cache.exists());

        table(null);
        // With the table gone, the cached entry still answers. With both gone, the result is null.
        assertArrayEquals(new String[] { "localhost", "7011" }, locate.getEventLocate());
        cache.delete();
        assertNull(locate.getEventLocate());
    }

    /**
     * Sends a message into bytes and receives it back through a new SoapMsg.
     */
    private static SoapMsg roundTrip(SoapMsg msg) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        msg.sendMsg(new DataOutputStream(bytes));
        SoapMsg received = new SoapMsg();
        received.receiveMsg(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        return received;
    }

    @Test
    public void messagesSurviveARoundTrip() throws Exception {
        Event event = new Event();
        event.setCreateTime(1234L);
        event.setSeverity("2");
        event.setType("T");
        event.setSource("S");
        event.setOperation("OP");
        event.setState("UP");
        RequestMsg request = new RequestMsg("hostA", "c1", "9", event);
        SoapMsg got = roundTrip(request);
        assertEquals("hostA", got.getHeader().getHost());
        assertEquals("Event:Add", got.getHeader().getSoapAction());
        // The header's Content-Length equals the body's byte length.
        assertEquals(request.getBody().toStream().length, got.getHeader().getContentLength());
        assertEquals("c1", got.getBody().getCookie());
        assertEquals("9", got.getBody().getConsoleId());
        Event e = (Event) got.getBody().getEntities().get(0);
        assertEquals(1234L, e.getCreateTime());
        assertEquals("OP", e.getOperation());
        assertEquals("UP", e.getState());

        // A logon request uses the EventRelay:Add action and keeps its client type.
        got = roundTrip(new RequestLogonEM("hostB", "Server"));
        assertEquals("EventRelay:Add", got.getHeader().getSoapAction());
        assertEquals("Server", ((BodyRequestLogonEM) got.getBody()).getClientType());

        got = roundTrip(new ResponseLogonEM("cookie-7", "7"));
        // A logon response carries no host in its header.
        assertNull(got.getHeader().getHost());
        assertEquals("cookie-7", got.getBody().getCookie());
        assertEquals("7", got.getBody().getConsoleId());

        got = roundTrip(new ResponseMsg(new SoapResponse(5, "busy")));
        SoapResponse response = (SoapResponse) got.getBody().getEntities().get(0);
        assertEquals(5, response.getCode());
        assertEquals("busy", response.getMsg());
    }

    @Test
    public void repliesWithWhitespaceBetweenElementsAndEventsWithoutStateAreRead() throws Exception {
        // Whitespace is added between elements, and the bodies are still read.
        String logon = new String(new ResponseLogonEM("cookie-7", "7").getBody().toStream()).replace("<Console>", "<Console>\n  ")
                .replace("</ID>", "</ID>\n  ");
        assertEquals("7", ResponseBody.init(logon.getBytes()).getConsoleId());
        String reply = new String(new ResponseMsg(new SoapResponse(5, "busy")).getBody().toStream()).replace("<Add>", "<Add>\n  ");
        assertEquals(5, ((SoapResponse) ResponseBody.init(reply.getBytes()).getEntities().get(0)).getCode());
        // An event with no state set is not a state event.
        assertFalse(new Event().isStateEvent());
    }

    @Test
    public void headerRefusesAMissingOrNegativeContentLength() {
        // The first header has no Content-Length and the second has a negative one. Both are
        // refused with a message naming Content-Length.
        for (String header : new String[] { "POST /EVENT_SOAP HTTP/1.1Content-Type: text/xml\r\n\r\n",
                "POST /EVENT_SOAP HTTP/1.1Content-Type: text/xml\r\nContent-Length: -4\r\n\r\n" }) {
            try {
                new MsgHeader(new DataInputStream(new ByteArrayInputStream(header.getBytes())));
                fail(header);
            } catch (Exception e) {
                assertTrue(e.getMessage(), e.getMessage().contains("Content-Length"));
            }
        }
    }
}
