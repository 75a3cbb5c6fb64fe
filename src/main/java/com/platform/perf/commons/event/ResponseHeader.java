/*
 * Writes a reply header: a 200 status line, content type and length, and no Host, so the
 * receiver's receiveMsg reads the body as a reply.
 */
package com.platform.perf.commons.event;

public class ResponseHeader extends MsgHeader
{
	
	public ResponseHeader()
	{
	}

	public byte[] toStream()
	{
		StringBuffer sb = toBuffer();
		return sb.toString().getBytes();
	}
	
	public StringBuffer toBuffer() 
	{
		StringBuffer sb = new StringBuffer();

		sb.append("HTTP/1.1 200 OK");
		sb.append(CONTENT_TYPE_TAG);
		sb.append(' ');
		sb.append(m_contentType);
		sb.append(CONTENT_LENGTH_TAG);
		sb.append(' ');
		sb.append(m_contentLength);
		sb.append(m_endSymbol);
		
		return sb;
	}
}
