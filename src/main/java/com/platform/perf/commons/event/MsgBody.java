/*
 * Builds and parses SOAP envelopes for the event manager. On the outbound side, toBuffer writes
 * Envelope, Body and SessionCtl with the cookie and console id. Inside those it writes an
 * object:<entity type> element wrapping an operation element, whose content comes from
 * entityToString. On the inbound side, createDocument turns bytes into a DOM, and parse keeps it
 * and walks Body to SessionCtl. That step records cookie and console id and dispatches on a
 * Register, Event or Console child. Event children become Event objects through reflective setter
 * calls, collected in the entity list.
 */
package com.platform.perf.commons.event;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.util.LinkedList;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * This class contains the SOAP Envelope definitions as defined in the description of the Envelope. 
 * The Body is an XML element that is a child of the Envelope element.
 *
 */

public abstract class MsgBody {
    /**
     * Qualified tag names are matched literally, prefix included, so input must use exactly the
     * SOAP-ENV and object prefixes.
     */
    public static String TAG_ELEMENT_ENVELOPE = "SOAP-ENV:Envelope";
    public static String TAG_ATTRIBUTE_ENV = "xmlns:SOAP-ENV";
    public static String TAG_ELEMENT_BODY = "SOAP-ENV:Body";
    public static String TAG_ELEMENT_SESSION_CTL = "SessionCtl";
    public static String TAG_ATTRIBUTE_COOKIE = "Cookie";
    public static String TAG_ATTRIBUTE_CONSOLEID = "ConsoleId";
    public static String TAG_ELEMENT_REGISTER = "object:Register";
    public static String TAG_ELEMENT_CONSOLE = "object:Console";
    public static String TAG_ELEMENT_EVENT = "object:Event";
    public static String TAG_ATTRIBUTE_OBJECT = "xmlns:object";

    /**
     * Defaults written into the xmlns:SOAP-ENV and xmlns:object attributes; the operation defaults
     * to Add, matching the wrapper named in parseAddEvent's error.
     */
    private String m_attributeEnv = "EventManager_Request";
    private String m_attributeObject = "EventManager";
    private String m_entityType;
    private LinkedList <Object> m_entities;
    private String m_consoleId = "";
    private String m_cookie = "";
    private String m_operation = "Add";

    protected Document m_doc;
    /**
     * Raw bytes kept for callers through getStream and setStream; toStream neither reads nor
     * updates them.
     */
    private byte [] m_stream;

    public byte [] toStream () {
        // Bytes come from String.getBytes, so the platform default charset applies.
        return toBuffer().toString().getBytes();
    }

    /**
     * For entity type Event, operation Add and empty cookie and console id, the result reads
     * <SOAP-ENV:Envelope xmlns:SOAP-ENV="EventManager_Request"><SOAP-ENV:Body><SessionCtl
     * Cookie="" ConsoleId=""><object:Event
     * xmlns:object="EventManager"><Add>…</Add></object:Event></SessionCtl></SOAP-ENV:Body></SOAP-ENV:Envelope>,
     * with entityToString supplying the middle.
     */
    public StringBuffer toBuffer() {
        StringBuffer sb = new StringBuffer();

        sb.append('<').append(TAG_ELEMENT_ENVELOPE).
            append(' ').append(TAG_ATTRIBUTE_ENV).append("=\"").
            append(getAttributeEnv()).append("\">");
        //handle Body
        sb.append('<').append(TAG_ELEMENT_BODY).append('>');
        //handle object type node which includes the object type in XML format
        sb.append('<').append(TAG_ELEMENT_SESSION_CTL).append(' ').
            append(TAG_ATTRIBUTE_COOKIE).append("=\"").append(getCookie()).
            append("\" ").append(TAG_ATTRIBUTE_CONSOLEID).append("=\"").
            append(getConsoleId()).append("\"").append('>');

        // The entity type must be set, through addEntity or setEntityType, before this call,
        // otherwise StringBuffer appends the text null and the tag reads object:null.
        sb.append("<object:").append(getEntityType()).append(' ').
            append(TAG_ATTRIBUTE_OBJECT).append("=\"").
            append(getAttributeObject()).append("\">");
        //handle object contents
        sb.append('<').append(getOperation()).append('>');
        sb.append(entityToString());
        sb.append("</").append(getOperation()).append('>');

        sb.append("</object:").append(getEntityType()).append('>');
        //end of object type node
        sb.append("</").append(TAG_ELEMENT_SESSION_CTL).append('>');
        //end of Body
        sb.append("</").append(TAG_ELEMENT_BODY).append('>');
        //end of Envelope
        sb.append("</").append(TAG_ELEMENT_ENVELOPE).append('>');
        return sb;
    } //toBuffer

    public byte []getStream() {
        return m_stream;
    }

    public void setStream(byte[] stream) {
        m_stream = stream;
    }

    public void setOperation(String op) {
        m_operation = op;
    } //setOperation

    public String getOperation()     {
        return m_operation;
    } //getOperation

    /**
     * Hook for the serialized entities placed inside the operation element; the base returns an
     * empty string.
     */
    public String entityToString() {return "";}

    /**
     * Returns the text after the colon of the first object: element under the first SessionCtl, so
     * object:Event gives Event, and throws when SessionCtl has no such child.
     */
    public static String getType (Document doc)  throws Exception    {
    	Element sessionCtl = MsgBody.getElement(doc, MsgBody.TAG_ELEMENT_SESSION_CTL);
        NodeList nList = sessionCtl.getChildNodes();
        for (int i = 0; i < nList.getLength(); i++) {
            Node child = nList.item(i);
            if (child.getNodeType() != Node.ELEMENT_NODE)
                continue;
            String tag = child.getNodeName();
            if (tag.startsWith("object:")) {
                int inx = tag.indexOf(':');
                return tag.substring(inx+1);
            }
        }
        throw new Exception("Missing <object:...");
    }
    
    /**
     * Searches the whole document in order and returns the first match, or null when none exists.
     */
    public static Element getElement(Document document, String element) {
        NodeList nodelist = document.getElementsByTagName(element);
        if (nodelist != null && nodelist.getLength() != 0) {
            Element node = (Element)nodelist.item(0);
            return node;
        }
        return null;
    }
    
    /**
     * Keeps the document in m_doc for subclasses and always reports true; parse problems surface
     * as exceptions instead.
     */
    public boolean parse(Document doc) throws Exception    {
        m_doc = doc;
        parseSoapBody(doc);
        return true;
    }

    public void setAttributeEnv(String env) {
        m_attributeEnv = env;
    }

    public String getAttributeEnv() {
        return m_attributeEnv;
    }

    public void setAttributeObject(String env) {
        m_attributeObject = env;
    } //setAttributeObject()

    public String getAttributeObject() {
        return m_attributeObject;
    }

    public String getEntityName() {
        return m_entityType;
    }

    /**
     * The first added object fixes the entity type and must be a SoapEntity; later additions leave
     * the type unchanged.
     */
    public void addEntity(Object obj) {
        if (m_entities == null) {
            m_entities = new LinkedList<Object> ();
            setEntityType(((SoapEntity)obj).getEntityType());
        }
        m_entities.add (obj);
    }

    public LinkedList<Object> getEntities() {
        return m_entities;
    }

    public void setEntityType(String s) {
        m_entityType = s;
    }

    public String getEntityType() {
        return m_entityType;
    }

    public void setConsoleId(String id) {
        m_consoleId = id;
    }

    public String getConsoleId() {
        return m_consoleId;
    }

    public void setCookie(String cookie) {
        m_cookie = cookie;
    }

    public String getCookie()    {
        return m_cookie;
    }

    /**
     * Only SessionCtl element children of the first Body are handled; other children and text are
     * skipped.
     */
    public void parseSoapBody(Document doc) throws Exception {
        Element element = MsgBody.getElement(doc, MsgBody.TAG_ELEMENT_BODY);
        if (element == null)
            throw new Exception("Missing element, " + MsgBody.TAG_ELEMENT_BODY);
        
        NodeList nList = element.getChildNodes();
        for (int i = 0; i < nList.getLength(); i++) {
            Node child = nList.item(i);
            if (child.getNodeType() != Node.ELEMENT_NODE)
                continue;

            String tag = ((Element)child).getTagName();
            if (tag.equals(MsgBody.TAG_ELEMENT_SESSION_CTL)) {
                parseSessionCtl(child);
            }
        }
    } //parseSoapBody
    
    /**
     * Only records the entity type; the register content is not read.
     */
    public void parseRegister (Node objectRegister) throws Exception {
        setEntityType("Register");
        
        //not supported, don't need to do anything
    } //parseRegister
    
    /**
     * Empty hook; parseSessionCtl sets the type to Console before calling it.
     */
    public void parseConsole (Node node) throws Exception {
    }
    
    /**
     * Attributes other than Cookie and ConsoleId are ignored, and a missing one keeps its previous
     * value, empty by default.
     */
    public void parseSessionCtl (Node sessionCtl) throws Exception {    	
        NamedNodeMap attr = sessionCtl.getAttributes();
        for(int attrN = 0; attrN < attr.getLength(); ++attrN) {
            Node attrNode = attr.item(attrN);
            String attrName = attrNode.getNodeName();
            if (attrName.equals(MsgBody.TAG_ATTRIBUTE_COOKIE)) {
                setCookie (attrNode.getNodeValue());
            } else if (attrName.equals(MsgBody.TAG_ATTRIBUTE_CONSOLEID )) {
                setConsoleId (attrNode.getNodeValue());
            }
        } //for(int attrN = 0; attrN < attr.getLength(); ++attrN)

        NodeList nodelist = sessionCtl.getChildNodes();
        for(int i = 0; i < nodelist.getLength(); i++) {
            Node child = nodelist.item(i); 
            if (child.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            String childName = child.getNodeName();
            // If several recognised children appear, each is handled in order and the last one
            // decides the entity type.
            if (childName.equals(MsgBody.TAG_ELEMENT_REGISTER)) {
                parseRegister(child);
            } else if (childName.equals(MsgBody.TAG_ELEMENT_EVENT)) {
                parseAddEvent(child);
            } else if (childName.equals(MsgBody.TAG_ELEMENT_CONSOLE)) {
            	setEntityType("Console");
                parseConsole(child);
            }
        } //for(int i = 0; i < nodelist.getLength(); i++) 
    } //parseSessionCtl()
    
    public void parseAddEvent(Node objectEvent) throws Exception {
    	setEntityType("Event");
    	// Replaces any earlier entity list, so entities added before parsing, or from an earlier
    	// Event element, are dropped.
    	m_entities = new LinkedList<Object> ();
        // The first element child is taken as the Add wrapper without checking its name, and each
        // element child inside it becomes one Event whatever its tag.
        Node nodeAdd = getFirstElement (objectEvent);
        if (nodeAdd == null)
            throw new Exception("Missing Element, <Add>");
        
        NodeList nList = nodeAdd.getChildNodes();
    	Node nodeEvent = null;
        for(int i = 0; i < nList.getLength(); i++) {
        	nodeEvent = nList.item(i); 
            if (nodeEvent.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            {
                Event event = parseEvent(nodeEvent);
                if(event != null) {
                	m_entities.add(event);
                }
            }
        } //for(int i = 0; i < nList.getLength(); i++)
    } //parseAddEvent()
    
    public Event parseEvent(Node nodeEvent) throws Exception {
    	Event event = new Event();
    	NodeList nList = nodeEvent.getChildNodes();
    	Class<?> c = event.getClass();
 		Class<?>[] paramType = new Class[1];
 		paramType[0] = String.class;
 		Node child = null;
    	for (int i = 0; i < nList.getLength(); i++) {
    		child = nList.item(i);
    		if (child.getNodeType() != Node.ELEMENT_NODE) {
    			continue;
    		}
    		String tag = ((Element)child).getTagName();
    		// For example <Severity>FATAL</Severity> calls setSeverity("FATAL"); the tag's case
    		// must match the setter name exactly.
    		String methodName = "set" + tag;
    		String value = MsgBody.getElementText( child );
    		
    		// call the Event setter named after the tag, if any
    		try {
    			// Tags with no matching setter are skipped silently; any other failure, such as an
    			// exception from the setter wrapped in InvocationTargetException, is rethrown and
    			// aborts the whole parse.
    			Method method = null;
    		    // getDeclaredMethod sees only methods declared on Event itself taking one String,
    		    // so <CreateTime> picks the String overload and inherited setters are not found.
    		    method = c.getDeclaredMethod(methodName, paramType);
    		    if (method != null) {
    		    	Object[] args = new Object[1];
    		    	args[0] = value;
    		    	method.invoke(event, args);
    		    }
    		} catch ( NoSuchMethodException e) {
    		} catch ( Exception e) {
    			throw e;
    		}
    	} //for (int i = 0; i < nList.getLength(); i++)
    	return event;
    } //parseEvent()
    
    /**
     * Returns the first direct text child, or null; CDATA sections and text inside nested elements
     * are not considered.
     */
    public static Node getElementTextNode(Node node) {
        NodeList children = node.getChildNodes();
        int childrenLength = children.getLength();
        for (int i = 0; i < childrenLength; i++) {
        	Node child = children.item(i);
        	if (child.getNodeType() == Node.TEXT_NODE) {
          	return child;
        	}
        }  
        return null;
    } //getElementTextNode
 
    /**
     * An element without text yields an empty string, so a setter gets "" rather than null;
     * surrounding whitespace is trimmed.
     */
    public static String getElementText(Node node) {
        Node textNode = getElementTextNode(node);    
        if (textNode == null) {
           return "";
        }  
        return textNode.getNodeValue().trim();
    } //getElementText
    
    public static Document createDocument (byte[] data) throws Exception    {
        Document doc = null;
        
        DOMParser parser = new DOMParser();
        // reject DOCTYPE declarations to keep external entities out
        parser.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        
        ByteArrayInputStream bStream = new ByteArrayInputStream (data);
        parser.parse(new InputSource(bStream));
        
        doc = parser.getDocument();
        // Normalizing merges adjacent text nodes, so the first text child that getElementTextNode
        // finds holds the element's whole text.
        doc.normalize();
        return doc;
    } //createDocument())
    
    /**
     * Matches the attribute's full node name, prefix included, and returns null when the element
     * has no such attribute.
     */
    public Node getAttributeByTag(Node element, String attrTag) {
        NamedNodeMap attr = element.getAttributes();
        int attrLength = attr.getLength();
        for(int i = 0; i < attrLength; ++i) {
            Node attrNode = attr.item(i);
            String attrName = attrNode.getNodeName();
            if (attrName.equals(attrTag)) {
                return attrNode;
            }
        }
        return null;
    }
    
    /**
     * Returns null when the node has no element children; text and comment nodes are skipped.
     */
    public static Element getFirstElement(Node target) throws Exception {
        NodeList nList = target.getChildNodes();
        for (int i = 0; i < nList.getLength(); i++) {
            Node child = nList.item(i);
            if (child.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            
            return (Element)child; 
        }        
        return null;
    }
}
