/*
 * Request-side message body. init builds a document from the raw bytes and picks the body class by
 * the document's type. entityToString writes each entity as XML through its getters.
 */
package com.platform.perf.commons.event;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class RequestBody extends MsgBody
{
	public RequestBody() 
	{
		this.setAttributeEnv("EventManager_Request");
	}
	
	public RequestBody(String cookie, String consoleId) {
		this();
		this.setCookie(cookie);
		this.setConsoleId(consoleId);
	}
	
	public static RequestBody init(byte[] stream) throws Exception
	{
		Document doc = createDocument(stream);
		RequestBody rb = null;
		// A Register document becomes a logon body and any other type goes through the generic
		// parseSoapBody; either way the raw bytes are kept on the body.
		if(getType(doc).equals("Register")) {
			rb = new BodyRequestLogonEM(doc);			
		}
		else {
			rb = new RequestBody();
			rb.parseSoapBody(doc);
		}
		rb.setStream(stream);
		return rb;
	}

	public String entityToString()
	{
		StringBuffer sb = new StringBuffer();
		LinkedList list = getEntities(); 
		Object[] args = new Object[0];
		for(int i=0; i<list.size(); i++) {
			SoapEntity obj = (SoapEntity)list.get(i);
			Class c = obj.getClass();
			String classname = c.getName();
			String tag;
			try {
				tag = SoapEntity.getTag(classname);
				sb.append('<');
				sb.append(tag);
				sb.append('>');
				Method method[] = c.getDeclaredMethods();
				for(int mn=0; mn<method.length; mn++) {
					Method m = method[mn];
					String mName = m.getName();
					int md = m.getModifiers();
					// Only methods declared on the entity's own class whose modifiers are exactly
					// public and whose names start with get are written, each as
					// <Name>value</Name> with the get prefix cut off. So getCode returning 0
					// becomes <Code>0</Code>, and a null value gives an empty element. The order
					// follows getDeclaredMethods, which fixes none.
					if(md == Modifier.PUBLIC && md != Modifier.STATIC) {
						if(mName.startsWith("get")) {
							Object value = m.invoke(obj, args);
							String tagValue = "";
							if(value != null) {
								tagValue = value.toString();
							}
							String mTag = mName.substring(3);
							sb.append('<');
							sb.append(mTag);
							sb.append('>');
							sb.append(tagValue);
							sb.append("</");
							sb.append(mTag);
							sb.append('>');
						}
					}
				}
			} catch(Exception e) {
				// Any failure, such as an entity class missing from the tag table, throws away all
				// output, including entities already written.
				return "";
			}
			sb.append("</");
			sb.append(tag);
			sb.append('>');
		}
		
		return sb.toString();
	}

	/**
	 * Throws an error naming <Add> or <Console> when either nested first element is missing.
	 */
	public void parseConsole(Node node) throws Exception {
		Node nodeAdd = getFirstElement(node);
		if(nodeAdd == null) {
			throw new Exception("Missing Element, <Add>");
		}
		Node nodeConsole = getFirstElement(nodeAdd);
		if(nodeConsole == null) {
			throw new Exception("Missing Element, <Console>");
		}
		getElementText(nodeConsole);		
	}
	

}
