/*
 * Holds an event's type, source and state so that callers log events by level, code and message
 * alone. logEvent forwards these fields and the optional Logger to the event logger, and the
 * setters change them for later calls.
 */
package com.platform.perf.commons.util;

import com.platform.perf.commons.event.EventLoggerFactory;
import com.platform.perf.commons.event.IEventLogger;

public class EventHelper {
	protected String type = "";
	protected String source = "";
	/**
	 * Sent with every event until setState changes it.
	 */
	protected String state = "open";
	protected Logger logger = null;
	protected IEventLogger eventLogger = null;
	protected Object reservedObject = null;

	public EventHelper(IEventLogger eventLogger, String type, String source) {
		this.eventLogger = eventLogger;
		this.type = type;
		this.source = source;
	}

	public int logEvent(int eventLevel, String evtCode, String evtMsg) {
		// Without an event logger nothing is logged and -1 is returned; otherwise the event
		// logger's own return value comes back.
		if(eventLogger != null)
			return eventLogger.logEvent(eventLevel, this.type, this.source, evtCode, evtMsg, this.state, this.logger);
		else
			return -1;
	}

	public void close() {
		// Calls the static EventLoggerFactory.close rather than anything on this helper's
		// eventLogger.
		EventLoggerFactory.close();
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setType(String evtType) {
		this.type = evtType;
	}

	public Object getReservedObject() {
		return reservedObject;
	}

	public void setReservedObject(Object reserved) {
		this.reservedObject = reserved;
	}

}
