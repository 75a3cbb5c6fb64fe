/*
 * A serializable description of one method call, giving the class, method name, parameter types
 * and argument values. The server side is meant to run it.
 */
package com.platform.perf.commons.socket;

import java.io.Serializable;

/**
 * A call of a method of a class on the socket server.
 */
public class SocketRequest implements Serializable {
    /**
     * A fixed serial version keeps both ends compatible as long as the fields stay unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Class objects serialize by name, so the receiving JVM must be able to load the same class.
     */
    private Class<?> requestClass;
    private String requestMethod;
    /**
     * Parameter types and values are parallel arrays, index for index, and each value must itself
     * be serializable to be sent.
     */
    private Class<?>[] requestParameterTypes;
    private Object[] requestParameterValues;

    public SocketRequest(Class<?> requestClass, String requestMethod, Class<?>[] requestParameterTypes, Object[] requestParameterValues) {
        this.requestClass = requestClass;
        this.requestMethod = requestMethod;
        this.requestParameterTypes = requestParameterTypes;
        this.requestParameterValues = requestParameterValues;
    }

    public Class<?> getRequestClass() {
        return requestClass;
    }

    public String getRequestMethod() {
        return requestMethod;
    }

    public Class<?>[] getRequestParameterTypes() {
        return requestParameterTypes;
    }

    public Object[] getRequestParameterValues() {
        return requestParameterValues;
    }
}
