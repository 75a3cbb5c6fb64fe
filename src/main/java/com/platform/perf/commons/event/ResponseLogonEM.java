/*
 * Logon reply: a reply header and a body holding the cookie and console id.
 */
package com.platform.perf.commons.event;

public class ResponseLogonEM extends SoapMsg
{
	public ResponseLogonEM(String cookie, String consoleid)
	{
		setHeader(new ResponseHeader());
		setBody(new BodyResponseLogonEM(cookie, consoleid));
	}
}
