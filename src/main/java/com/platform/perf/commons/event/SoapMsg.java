/*
 * A full message made of a header and a body, sent as one byte stream or read back from a stream.
 * receiveMsg reads the header, then exactly Content-Length body bytes, then picks the body class
 * by whether a Host was given. setBody writes the body length into the header, so the header must
 * be set first.
 */
package com.platform.perf.commons.event;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

public class SoapMsg 
{
	/**
	 * States of the header scanner in MsgHeader, which count the CR and LF of the closing blank
	 * line.
	 */
	public static int PRE_CR = 0;
	public static int CR1 = 1;
	public static int LF1 = 2;
	public static int CR2 = 3;
	public static int LF2 = 4;
		
	protected MsgHeader m_header;
	protected MsgBody m_body;

	public SoapMsg()
	{

	}

	public void sendMsg(DataOutputStream dout) throws Exception
	{
		// send	
		byte[] msg = toStream();
		dout.write(msg, 0, msg.length);
	}
	
	public void receiveMsg(DataInputStream din) throws Exception
	{
		m_header = new MsgHeader(din);
		int bodyLen = m_header.getContentLength();
		// read body
		if(bodyLen < 0) {
			throw new Exception("invalid Content-Length:" + bodyLen);
		}
		byte[] bodyStream = readBody(din, bodyLen);
		String host = m_header.getHost();
		// A request header carries Host and a reply header does not, so a missing or empty host
		// means a reply body.
		if(host == null || host.equals("")) {   
			m_body = ResponseBody.init(bodyStream);
		}
		else {
			m_body =RequestBody.init( bodyStream);
		}
	}
	
	private static byte[] readBody(DataInputStream din, int len) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(len, 8192));
		byte[] buf = new byte[8192];
		int remaining = len;
		// read may return fewer bytes than asked for, so the loop runs until len bytes arrive. An
		// early end of stream throws, and len 0 gives an empty array.
		while(remaining > 0) {
			int n = din.read(buf, 0, Math.min(buf.length, remaining));
			if(n < 0) {
				throw new EOFException();
			}
			out.write(buf, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}
	
	public SoapMsg(MsgHeader header, MsgBody body)
	{
		setHeader(header);
		setBody(body);
	}

	public void setHeader(MsgHeader header)
	{
		m_header = header;
	}
	
	public void setBody(MsgBody body)
	{
		m_body = body;
		byte[] stream = m_body.toStream();
		int bodyLength = stream.length;
		m_header.setContentLength(bodyLength);
	}
	
	public MsgHeader getHeader()
	{
		return m_header;
	}
	
	public MsgBody getBody()
	{
		return m_body;
	}
	
	public byte[] toStream()
	{
		StringBuffer sb = m_header.toBuffer();
		sb.append(m_body.toBuffer());
		return sb.toString().getBytes();
	}
}
