/*
 * Holds one event record: id, creation time in milliseconds, severity, type, source, operation and
 * state. MsgBody.parseEvent fills it by reflection, calling the single-String setter named "set"
 * plus each child tag. The id is transient, so serialization skips it. It is reached only through
 * the underscore-prefixed accessors, which no "set" plus tag name can match.
 */
package com.platform.perf.commons.event;

import java.util.Date;

public class Event extends SoapEntity {
    /**
     * Values that isStateEvent compares the state against, ignoring case.
     */
    public static String[] s_state = {"UP", "DOWN", "ADDED", "UPDATED", "DELETED", "DISABLED", "ENABLED", "UNLIC"};
    private transient long m_id;
    private long m_createTime;
    private String m_severity;
    private String m_type;
    private String m_source;
    private String m_operation;
    private String m_state;

    public Event() {
        m_id = 0;
     }

    public long _getId() {
        return m_id;
    }

    public void _setId(long id) {
        this.m_id = id;
    }

    // falls back to the current time when the value is not a number
    public void setCreateTime(String time) {
        long tm = 0;
        try {
            // For example "1500" stores 1500, while "abc" or null (parseLong throws on both)
            // stores the current epoch milliseconds.
            tm = Long.parseLong(time);
        } catch (Exception e) {
           tm = new Date().getTime();
        }
        this.m_createTime = tm;
    }

    public void setCreateTime(long time) {
            this.m_createTime = time;
        }

    public long getCreateTime() {
            return m_createTime;
        }

    public void setSeverity(String severity) {
        this.m_severity = severity;
    }

    public String getSeverity() {
        return m_severity;
    }

    public void setType(String type) {
        this.m_type = type;
    }

    public String getType() {
        return m_type;
    }

    public void setSource(String source) {
        this.m_source = source;
    }

    public String getSource() {
        return m_source;
    }

    public void setOperation(String event) {
        this.m_operation = event;
    }
    public String getOperation() {
        return m_operation;
    }

    public void setState(String state) {
        this.m_state = state;
    }

    public String getState() {
        return m_state;
    }

    public void dump() {
        System.out.println("*** IN Event.dump ***");
        System.out.println("id=" + m_id);
        System.out.println("CreateTime=" + m_createTime);
        System.out.println("Severity=" + m_severity);
        System.out.println("Type=" + m_type);
        System.out.println("Source=" + m_source);
        System.out.println("Operation=" + m_operation);
        System.out.println("State=" + m_state);
        System.out.println("*** OUT Event.dump ***");
    }
    
    /**
     * true if the state is one of the known state values (case-insensitive)
     */
    public boolean isStateEvent() {
    	String state = getState();
    	for(int i=0; i<s_state.length; i++) {
    		// A null state never matches, since equalsIgnoreCase returns false for null, so an
    		// event without a state returns false.
    		if(s_state[i].equalsIgnoreCase(state))
    			return true;
    	}
    	return false;
    }
} //Event
