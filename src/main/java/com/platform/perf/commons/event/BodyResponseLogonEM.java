/*
 * Builds and parses the Event Manager's logon reply, a Register entity that carries the console ID
 * and cookie.
 */
package com.platform.perf.commons.event;

import org.w3c.dom.Document;

/**
 * The Event Manager's reply to a logon: a Register object carrying
 * <Console><ID/><Cookie/></Console>.
 */
public class BodyResponseLogonEM extends ResponseBody
{
	public BodyResponseLogonEM(String cookie, String consoleId)
	{
		// Only the building constructor sets this environment attribute; the parsing constructor
		// leaves it to parse.
		setAttributeEnv("EventManager_Reply");
		setEntityType("Register");
		setCookie(cookie);
		setConsoleId(consoleId);
	}

	public BodyResponseLogonEM(Document doc) throws Exception
	{
		setEntityType("Register");
		parse(doc);
	}

	public String entityToString()
	{
		// Example: cookie "c1" and ID "7" give "<Console><ID>7</ID><Cookie>c1</Cookie></Console>".
		return "<Console><ID>" + getConsoleId() + "</ID><Cookie>" + getCookie() + "</Cookie></Console>";
	}
}
