/*
 * Logon request: a header for the host with action EventRelay:Add, and a logon body built from the
 * client type.
 */
package com.platform.perf.commons.event;

public class RequestLogonEM extends SoapMsg
{

	public RequestLogonEM(String host, String clientType)
	{
		RequestHeader header = new RequestHeader(host);
		header.setHost(host);
		header.setSoapAction("EventRelay:Add");
		setHeader(header);
		setBody(new BodyRequestLogonEM(clientType));
	}
}
