/*
 * A POST header to /EVENT_SOAP HTTP/1.1 that carries the given host.
 */
package com.platform.perf.commons.event;

public class RequestHeader extends MsgHeader
{

	public RequestHeader(String host) {
		this.setHost(host);
		this.setHttpHeader("/EVENT_SOAP HTTP/1.1");
	}
}
