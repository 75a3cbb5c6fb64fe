/*
 * Response entity with a numeric code and a message, written as Response/Error/Code and Msg and
 * read back from the same shape.
 */
package com.platform.perf.commons.event;

import java.lang.reflect.Method;

import org.apache.commons.lang.StringEscapeUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SoapResponse extends SoapEntity{
	
	private int m_code;
	private String m_msg;

	public SoapResponse()
	{
		// Defaults for a response built empty, or parsed without Code or Msg.
		m_code = 0;
		m_msg = "OK";
	}
	
	public SoapResponse(int code, String msg)
	{
		m_code = code;
		m_msg = msg;
	}
	
	public String entityToString()
	{
		// Code and Msg are wrapped in an Error element inside Response, the same shape init reads
		// back; the message is escaped so that any text stays well-formed XML.
		return "<Response><Error><Code>"+String.valueOf(m_code)+"</Code><Msg>"+StringEscapeUtils.escapeXml(m_msg)+"</Msg></Error></Response>";
	}
	
	public void init(Node node) throws Exception
	{
		Class c = this.getClass();
		Class[] paramType = new Class[1];
		paramType[0] = String.class;
		// Moves to the first element under the node, expected to be Error, and sets fields from
		// that element's children.
		Node errorNode = MsgBody.getFirstElement(node);
		NodeList nList = errorNode.getChildNodes();
		for(int i=0; i<nList.getLength(); i++) {
			Node child = nList.item(i);
			if(child.getNodeType() == Node.ELEMENT_NODE) {
				String tag = ((Element) child).getTagName();
				String methodName = "set" + tag;
				String value = MsgBody.getElementText(child);
				try {
					// Looking up a String parameter picks setCode(String), so a parsed code goes
					// through the number check below.
					Method method = c.getDeclaredMethod(methodName, paramType);
					if(method != null) {
						Object[] args = new Object[1];
						args[0] = value;
						method.invoke(this, args);
					}
				}
				catch(NoSuchMethodException e) {
				}
				catch (Exception e) {
					throw e;
				}
			}
		}
}
	
	public String getMsg() {
		return m_msg;
	}

	public void setMsg(String msg) {
		m_msg = msg;
	}

	public int getCode() {
		return m_code;
	}

	public void setCode(int code) {
		m_code = code;
	}

	public void setCode(String code){
		try
		{
			m_code = Integer.parseInt(code);
		}
		catch (Exception e)
		{
			// Text that is not an integer becomes -1, so <Code>abc</Code> gives code -1.
			m_code = -1;
		}
	}
}
