/*
 * Request message whose SOAPAction follows its body: each setBody also sets the header's action to
 * the body's entity type and operation, joined by a colon.
 */
package com.platform.perf.commons.event;

public class RequestMsg extends SoapMsg {

	public RequestMsg(String host)
	{
		setHeader(new RequestHeader(host));
	}

	public RequestMsg(String host, String cookie, String consoleId, Object entity)
	{
		this(host);
		RequestBody body = new RequestBody(cookie, consoleId);
		body.addEntity(entity);
		setBody(body);
	}

	public void setBody(MsgBody body)
	{
		super.setBody(body);
		String soapAction = body.getEntityType()+":"+body.getOperation();
		m_header.setSoapAction(soapAction);
	}
}
