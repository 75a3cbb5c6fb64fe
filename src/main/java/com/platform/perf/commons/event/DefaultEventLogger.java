/*
 * Keeps one socket to the Event Manager. init opens the socket, sends a logon and stores the
 * cookie and console ID from the reply. Each logEvent sends a request carrying those values on the
 * same streams and reads one reply. Every event is first logged locally, and without a connection
 * logEvent returns -1. close drops the socket, so later events return -1 until init runs again.
 */
package com.platform.perf.commons.event;

import com.platform.perf.commons.PerfHelper;
import com.platform.perf.commons.util.Logger;
import com.platform.perf.commons.util.LoggerManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.Date;
import java.util.LinkedList;

/**
 * Sends events to the Event Manager found by LocateEventManager, after logging on to it.
 */
public class DefaultEventLogger implements IEventLogger {
	private static final String CLIENT_SERVER = "Server";
	private static final String CLIENT_NODE = "Node";

	private Logger logger = LoggerManager.getLogger(DefaultEventLogger.class);
	private String clientType;
	private String host;
	private String cookie;
	private String consoleId;
	private Socket socket;
	private DataOutputStream dout;
	private DataInputStream din;

	public DefaultEventLogger(boolean serverFlag) {
		// The client type sent at logon is "Server" or "Node", chosen by the flag.
		clientType = serverFlag ? CLIENT_SERVER : CLIENT_NODE;
		host = PerfHelper.getInstance().getHostName();
	}

	/**
	 * Finds the Event Manager, connects to it and logs on; on failure the logger stays
	 * unconnected and every event returns -1.
	 */
	public synchronized void init() {
		// The location is read as host at index 0 and port at index 1; the port is trimmed before
		// parsing.
		String[] location = new LocateEventManager(logger).getEventLocate();
		if (location == null) {
			logger.warn("No Event Manager is found.");
			return;
		}
		try {
			socket = new Socket(location[0], Integer.parseInt(location[1].trim()));
			dout = new DataOutputStream(socket.getOutputStream());
			din = new DataInputStream(socket.getInputStream());
			new RequestLogonEM(host, clientType).sendMsg(dout);
			dout.flush();
			SoapMsg reply = new SoapMsg();
			reply.receiveMsg(din);
			// The cookie and console ID from the logon reply go into every later event request.
			cookie = reply.getBody().getCookie();
			consoleId = reply.getBody().getConsoleId();
		} catch (Exception e) {
			logger.error("Cannot log on to the Event Manager at " + location[0] + ":" + location[1], e);
			// Any failure after the socket opens, such as a bad port, I/O or a bad reply, resets
			// the fields, so logEvent sees a null socket and returns -1.
			close();
		}
	}

	public int logEvent(int severity, String type, String source, String operation, String message, String state) {
		return logEvent(severity, type, source, operation, message, state, null);
	}

	public int logEvent(int severity, String type, String source, String operation, String message) {
		return logEvent(severity, type, source, operation, message, null, null);
	}

	/**
	 * Logs the message and sends the event; returns the code of the Event Manager's reply, 0 when
	 * delivered, or -1 when there is no Event Manager or the send fails.
	 */
	public synchronized int logEvent(int severity, String type, String source, String operation, String message, String state, Logger logger) {
		// A caller-supplied logger replaces this instance's logger for this one event, for both
		// the local log line and any error.
		Logger log = logger != null ? logger : this.logger;
		// The local log line is written before the connection check, so events are recorded even
		// when they cannot be sent.
		log.info(EventUtil.formatEvent(String.valueOf(severity), type, source, operation, message, state));
		if (socket == null) {
			return -1;
		}
		Event event = new Event();
		event.setCreateTime(new Date().getTime());
		event.setSeverity(String.valueOf(severity));
		event.setType(type);
		event.setSource(source);
		event.setOperation(operation);
		event.setState(state);
		try {
			new RequestMsg(host, cookie, consoleId, event).sendMsg(dout);
			dout.flush();
			SoapMsg reply = new SoapMsg();
			reply.receiveMsg(din);
			LinkedList<Object> entities = reply.getBody().getEntities();
			// An empty or missing reply body counts as a failure and returns -1.
			if (entities == null || entities.isEmpty()) {
				return -1;
			}
			// The first entity is taken as the response code. Any other type throws
			// ClassCastException, which the catch below turns into -1.
			return ((SoapResponse) entities.get(0)).getCode();
		} catch (Exception e) {
			log.error("Cannot send the event to the Event Manager", e);
			return -1;
		}
	}

	public synchronized void close() {
		// The methods are synchronized, so a close cannot run between one event's send and its
		// reply read on the shared streams.
		if (socket != null) {
			try {
				socket.close();
			} catch (Exception e) {
				logger.debug("close", e);
			}
		}
		// The fields are cleared even when closing throws, so close can be called twice and the
		// logger always ends up unconnected.
		socket = null;
		dout = null;
		din = null;
	}
}
