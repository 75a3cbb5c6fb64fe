/*
 * Reads, parses and writes the HTTP-style header of an event message. The stream constructor reads
 * bytes up to the blank line and drops every CR and LF, so the header lines run together. It then
 * hands the joined text to parse, which splits it by where the tag strings sit rather than by
 * lines. toBuffer writes the fields back in the same tag order. SoapMsg uses the parsed
 * Content-Length to read the body and the Host value to tell a request from a response.
 */
package com.platform.perf.commons.event;

import java.io.DataInputStream;
import java.io.EOFException;

public class MsgHeader 
{
	/**
	 * parse searches for these tags and toBuffer writes them, and subclasses read them too, so
	 * changing one changes both reading and writing.
	 */
	protected String HTTP_HEADER_TAG = "POST";
	protected String HOST_TAG = "Host:";
	protected String CONTENT_TYPE_TAG = "Content-Type:";
	protected String CONTENT_LENGTH_TAG = "Content-Length:";
	protected String SOAP_ACTION_TAG = "SOAPAction:";
	
	/**
	 * Defaults for a header that is built rather than parsed; parse overwrites each of them except
	 * host, which it sets only when the tag is found.
	 */
	protected String m_httpHeader = "/EVENT_SOAP HTTP/1.1";	
	/**
	 * Stays null unless it is set or found by parse; SoapMsg.receiveMsg treats a null or empty
	 * host as a reply.
	 */
	protected String m_host;
	protected String m_contentType = "text/xml; charset=\"utf-8\"";
	/**
	 * Zero until set; SoapMsg.setBody fills it with the body's byte length.
	 */
	protected int m_contentLength;
	protected String m_soapAction = "EVENT:Add";
	/**
	 * Marks the end of the header on the wire, and is also the last marker parse looks up.
	 */
	protected String m_endSymbol = "\r\n\r\n";

	public MsgHeader() 
	{
	}

	public MsgHeader(DataInputStream din) throws Exception
	{
		this();
		StringBuffer sb = new StringBuffer();
		// read header
		int state = SoapMsg.PRE_CR;
		
		// Reads one byte at a time until the header's blank line, so no body bytes are consumed
		// here; read gives 0 to 255 for a byte and -1 only at end of stream.
		while(state != SoapMsg.LF2) {
			int bite = din.read();
			if(bite == -1) {
				throw new EOFException("Unexpeted eof while receiving Header");
			}
			char ch = (char) bite;
			// Only the exact sequence CR LF CR LF ends the loop: for "a\r\n\r\n" the states go
			// PRE_CR, CR1, LF1, CR2, LF2, and a CR that does not follow LF1 starts over at CR1.
			if(ch == '\r') {
				if(state == SoapMsg.LF1) {
					state = SoapMsg.CR2;
				} else {
					state = SoapMsg.CR1;
				}
			}
			else if(ch == '\n') {
				// A bare LF with no CR before it is dropped and leaves the state unchanged.
				if(state == SoapMsg.CR2) {
					state = SoapMsg.LF2;
				} else if(state == SoapMsg.CR1){
					state = SoapMsg.LF1;
				}
				else {
					;
				}
			}
			else {
				// Any other byte resets the state, so a single CR LF only ends a line and is never
				// kept in the text.
				sb.append(ch);
				state = SoapMsg.PRE_CR;
			}
		}
		// The line breaks were dropped, so the end symbol is added back for parse, which looks it
		// up to find where the last field ends.
		sb.append(m_endSymbol);
		String s = sb.toString();

		parse(s.getBytes());
	}

	public void setHttpHeader( String header ) {
		m_httpHeader = header;
	}
	
	public String getHttpHeader() {
		return m_httpHeader;
	}

	public void setHost( String host ) {
		m_host = host;
	}
	
	public String getHost() {
		return m_host;
	}
	
	public void setContentType( String contentType ) {
		m_contentType = contentType;
	}
	
	public String getContentType() {
		return m_contentType;
	}

	public void setContentLength( int contentLength ) {
		m_contentLength = contentLength;
	}
	
	public int getContentLength() {
		return m_contentLength;
	}

	public void setSoapAction( String soapAction ) {
		m_soapAction = soapAction;
	}
	
	public String getSoapAction() {
		return m_soapAction;
	}
	
	public byte[] toStream() {
		return toBuffer().toString().getBytes();
	}
	
	public StringBuffer toBuffer() 
	{
		StringBuffer sb = new StringBuffer();

		// Fields follow one another directly, in the joined form parse reads; Host and SOAPAction
		// are optional, and the action is wrapped in double quotes that parse strips again.
		sb.append(HTTP_HEADER_TAG);
		sb.append(' ');
		sb.append(m_httpHeader);
		if(m_host != null && m_host != "") {
			sb.append(HOST_TAG);
			sb.append(' ');
			sb.append(m_host);
		}
		sb.append(CONTENT_TYPE_TAG);
		sb.append(' ');
		sb.append(m_contentType);
		sb.append(CONTENT_LENGTH_TAG);
		sb.append(' ');
		sb.append(m_contentLength);
		if(m_soapAction != null && m_soapAction != "") {
			sb.append(SOAP_ACTION_TAG);
			sb.append(' ');
			sb.append('\"');
			sb.append(m_soapAction);
			sb.append('\"');
		}
		sb.append(m_endSymbol);
		
		return sb;
	}
	
	public boolean parse( byte[] stream ) throws Exception {
		String s = new String(stream);
		return parse(s);
	}

	/**
	 * Finds each tag by position: Host is searched from the start, Content-Type after POST, and
	 * the later tags after Content-Length. Each value is the trimmed text between its tag and the
	 * next tag found. A missing Content-Type or Content-Length throws.
	 */
	protected boolean parse( String s ) throws Exception
	{
		// "POST "
		int httpPos = lookup(s, HTTP_HEADER_TAG, 0);
		// optional "Host: "
		int hostPos = lookup(s, HOST_TAG, 0);
		// "Content-Type: "
		int contentTypePos = lookup(s, CONTENT_TYPE_TAG, httpPos);
		if(contentTypePos < 0) {
			throw new Exception("invalid message header, could not find Content-Type");
		}
		// "Content-Length: " 
		int contentLengthPos = lookup(s, CONTENT_LENGTH_TAG, contentTypePos);
		if(contentLengthPos < 0) {
			throw new Exception("invalid message header, could not find Content-Length");
		}
		// optional "SOAPAction: "
		int soapActionPos = lookup(s, SOAP_ACTION_TAG, contentLengthPos);
		// last two sections, "\r\n\r\n"
		int endSymbolPos = lookup(s, m_endSymbol, contentLengthPos);
		
		// Content-Length ends where SOAPAction starts, or at the end symbol if there is no
		// SOAPAction: in "Content-Length: 42SOAPAction: "EVENT:Add"" the value is "42".
		int lengthEndPos = soapActionPos < 0 ? endSymbolPos : soapActionPos;
		
		// set http header, and host
		int tmpPos = httpPos + HTTP_HEADER_TAG.length();
		// Without Host, the request line runs up to Content-Type; with it, the request line ends
		// at Host and the host value runs up to Content-Type.
		if(hostPos < 0) {
			setHttpHeader(s.substring(tmpPos, contentTypePos).trim());
		} else {
			setHttpHeader(s.substring(tmpPos, hostPos).trim());
			tmpPos = hostPos + HOST_TAG.length();
			setHost(s.substring(tmpPos, contentTypePos).trim());
		}

		// set content type
		tmpPos = contentTypePos + CONTENT_TYPE_TAG.length();
		setContentType(s.substring(tmpPos, contentLengthPos).trim());
		
		// set content length
		tmpPos = contentLengthPos + CONTENT_LENGTH_TAG.length();
		String lengthStr = s.substring(tmpPos, lengthEndPos).trim();
		// Non-numeric text and negative numbers both raise the same message, which carries the raw
		// text.
		try {
			m_contentLength = Integer.parseInt(lengthStr);
		} catch(Exception e) {
			throw new Exception("invalid Content-Length:" + lengthStr);
		}
		if(m_contentLength < 0) {
			throw new Exception("invalid Content-Length:" + lengthStr);
		}
		
		// set soap action
		if(soapActionPos >= 0) {
			tmpPos = soapActionPos + SOAP_ACTION_TAG.length();
			String t = s.substring(tmpPos, endSymbolPos).trim();
			int startPos = 0;
			int endPos = t.length();
			// One quote is removed at each end if present, so "\"EVENT:Add\"" becomes EVENT:Add;
			// an unquoted value is kept as it is.
			if(t.startsWith("\"")) {
				startPos++;
			}
			if(t.endsWith("\"")) {
				endPos--;
			}
			setSoapAction(t.substring(startPos, endPos));
		} else {
			// A missing SOAPAction clears the value instead of keeping the EVENT:Add default.
			setSoapAction("");
		}
		return true;
	}
	
	/**
	 * This is plain indexOf: it returns -1 when the pattern is not found, and a negative fromIndex
	 * searches from the start.
	 */
	public int lookup( String source, String pattern, int fromIndex )
	{
		return source.indexOf(pattern, fromIndex);
	}
}
