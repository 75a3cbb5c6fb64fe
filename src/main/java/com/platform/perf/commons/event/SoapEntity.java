/*
 * Base class for message entities, mapped to and from XML by reflection. entityToString writes one
 * element per public getter, and init calls a matching String setter for each child element. A
 * fixed table links each entity class name to its tag in both directions.
 */
package com.platform.perf.commons.event;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class SoapEntity {
	/**
	 * Each row is {class name, tag}; a class or tag that is not listed makes getTag or
	 * getClassName throw.
	 */
	private static String[][] s_mapping = new String[][] {
		{"com.platform.perf.commons.event.Event",		"Event"},
		{"com.platform.perf.commons.event.SoapResponse",		"Response"},
		{"com.platform.perf.commons.event.Error",		"Error"} 
	};
	
	public static String getClassName(String tag) throws Exception
	{
		for(int i=0; i<s_mapping.length; i++) {
			if(tag.equals(s_mapping[i][1])) {
				return s_mapping[i][0];
			}
		}
		throw new Exception("unreconigned tag: " + tag);
	}
	
	public static String getTag(String classname) throws Exception
	{
		for(int i=0; i<s_mapping.length; i++) {
			if(classname.equals(s_mapping[i][0])) {
				return s_mapping[i][1];
			}
		}
		throw new Exception("unreconigned classname: " + classname);		
	}
	
	public String entityToString() throws Exception
	{
		StringBuffer sb = new StringBuffer();
		Class c = this.getClass();
		String classname = c.getName();
		String tag = getTag(classname);
		sb.append('<');
		sb.append(tag);
		sb.append('>');
		Object[] args = new Object[0];
		try {
			Method method[] = c.getDeclaredMethods();
			for(int mn=0; mn<method.length; mn++) {
				Method m = method[mn];
				String mName = m.getName();
				int md = m.getModifiers();
				// A method counts only if it is declared on the concrete class and its modifiers
				// are exactly public. getX gives <X>value</X>, and a null value gives an empty
				// element.
				if(md == Modifier.PUBLIC && md != Modifier.STATIC) {
					if(mName.startsWith("get") && !mName.equals("getClass")) {
						Object value = m.invoke(this, args);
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
		}
		catch (Exception e){
			throw e;
		}
		sb.append("</");
		sb.append(tag);
		sb.append('>');
		return sb.toString();
	}
	
	public void init(Node node) throws Exception
	{
		Class c = this.getClass();
		NodeList nList = node.getChildNodes();
		Class[] paramType = new Class[1];
		paramType[0] = String.class;
		
		for(int i=0; i<nList.getLength(); i++) {
			Node child = nList.item(i);
			if(child.getNodeType() == Node.ELEMENT_NODE) {
				String tag = ((Element) child).getTagName();
				String methodName = "set" + tag;
				String value = MsgBody.getElementText(child);
				try {
					// A child <Code>5</Code> calls setCode("5"). The setter must be declared on
					// the concrete class itself with one String parameter; a missing setter is
					// skipped, and errors thrown inside it propagate.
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

	/**
	 * Every subclass reports Event unless it overrides this.
	 */
	public String getEntityType() {
		return "Event";
	}
}
