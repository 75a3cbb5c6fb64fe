/*
 * Reply-side message body. init parses a reply document into either a logon body or a generic
 * body. The parse methods fill entities or console fields from the DOM, and entityToString writes
 * only the first entity.
 */
package com.platform.perf.commons.event;

import java.util.LinkedList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ResponseBody extends MsgBody 
{
	public ResponseBody()
	{
		// This env value includes quote characters. The two-argument constructor below does not
		// chain to this one, and ResponseMsg sets its own unquoted value.
		setAttributeEnv("\"EventManager_Reply\"");
	}

	public ResponseBody(String op, Object entity)
	{
		setOperation(op);
		addEntity(entity);
	}
	
	public static ResponseBody init(byte[] stream) throws Exception
	{
		Document doc = createDocument(stream);
		String type = getType(doc);
		// Register and Console documents both become logon reply bodies; every other type, Event
		// included, is parsed generically.
		if(type.equals("Register")) {
			return new BodyResponseLogonEM(doc);			
		}
		if(type.equals("Console")) {
			return new BodyResponseLogonEM(doc);			
		}
		if(type.equals("Event")) {
			type = "Register";
		}
		ResponseBody rb = new ResponseBody();
		rb.parseSoapBody(doc);
		return rb;
	}
	
	public String entityToString()
	{
		LinkedList list = getEntities();
		// No entities gives the empty string, and so does an exception from the entity's own
		// rendering.
		if(list == null || list.size()==0) {
			return "";			
		}
		SoapEntity entity = (SoapEntity) list.get(0);
		String out="";
		try {
			out = entity.entityToString();			
		}
		catch(Exception e) {
			;
		}
		return out;
	}

	public void parseResponse(Node node) throws Exception
	{
		Node nodeAdd = getFirstElement(node);
		if(nodeAdd == null) {
			throw new Exception("Missing Element, <Add>");
		}
		NodeList nList = nodeAdd.getChildNodes();
		Node nodeRes;
		// Every child element is turned into a SoapResponse; whitespace between them is skipped.
		for(int i=0; i<nList.getLength(); i++) {
			nodeRes = nList.item(i);
			if(nodeRes.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			SoapResponse res = new SoapResponse();
			// SoapResponse.init reads the Error element under this child, so each child element
			// becomes one response entity.
			res.init(nodeRes);
			if(res != null) {
				addEntity(res);
			}
		}
	}
	
	public void parseAddEvent(Node node) throws Exception
	{
		this.parseResponse(node);
	}
	
	public void parseConsole(Node node) throws Exception {
		Node nodeAdd = getFirstElement(node);
		if(nodeAdd == null) {
			throw new Exception("Missing Element, <Add>");
		}
		Node nodeConsole = getFirstElement(nodeAdd);
		if(nodeConsole == null) {
			throw new Exception("Missing Element, <Console>");
		}
		NodeList nList = nodeConsole.getChildNodes();
		Node child;
		for(int i=0; i<nList.getLength(); i++) {
			child = nList.item(i);
			// Whitespace between the elements of Console is skipped.
			if(child.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			// Only ID and Cookie are kept; other tags are ignored, and a repeated tag overwrites
			// the earlier value.
			String tag = ((Element) child).getTagName();
			String value = getElementText(child);
			if(tag.equals("ID")) {
				this.setConsoleId(value);
			}
			else if(tag.equals("Cookie")) {
				this.setCookie(value);
			}
		}
	}

	public void parseRegister(Node node) throws Exception
	{
		parseConsole(node);
	}
}
