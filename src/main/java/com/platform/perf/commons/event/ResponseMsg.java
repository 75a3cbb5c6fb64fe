/*
 * Reply message with one entity under the given operation, "Add" by default, and an unquoted
 * EventManager_Reply env.
 */
package com.platform.perf.commons.event;

public class ResponseMsg extends SoapMsg 
{
	public ResponseMsg(String op, Object entity)
	{
		setHeader(new ResponseHeader());
		MsgBody body = new ResponseBody(op, entity);
		body.setAttributeEnv("EventManager_Reply");
		setBody(body);
	}

	public ResponseMsg(Object entity)
	{
		this("Add", entity);
	}	
}
