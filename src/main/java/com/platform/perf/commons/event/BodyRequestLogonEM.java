/*
 * Builds and parses the body of a logon request to the Event Manager, whose entity is a Register
 * object holding a client type.
 */
package com.platform.perf.commons.event;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * The body of a logon to the Event Manager: a Register object carrying the client type.
 */
public class BodyRequestLogonEM extends RequestBody
{
	private String m_clientType = "";

	public BodyRequestLogonEM(String clientType)
	{
		setEntityType("Register");
		m_clientType = clientType;
	}

	public BodyRequestLogonEM(Document doc) throws Exception
	{
		parse(doc);
	}

	public String getClientType()
	{
		return m_clientType;
	}

	/**
	 * Example: client type "Server" gives "<Client><Type>Server</Type></Client>"; the type is
	 * inserted without escaping.
	 */
	public String entityToString()
	{
		return "<Client><Type>" + m_clientType + "</Type></Client>";
	}

	public void parseRegister(Node node) throws Exception
	{
		super.parseRegister(node);
		// Steps down two levels of first child elements to reach <Client>, then takes its first
		// child as the type. A missing <Client> throws, and a missing type leaves "".
		Node nodeAdd = getFirstElement(node);
		Node nodeClient = nodeAdd == null ? null : getFirstElement(nodeAdd);
		if(nodeClient == null) {
			throw new Exception("Missing Element, <Client>");
		}
		Node nodeType = getFirstElement(nodeClient);
		m_clientType = nodeType == null ? "" : getElementText(nodeType);
	}
}
