/*
 * Wraps any single object as a serializable socket response and hands it back unchanged from
 * getResult.
 */
package com.platform.perf.commons.socket;

public class GenericSocketResponse implements SocketResponse{

    private static final long serialVersionUID = 1L;
    private Object obj = null;

    public GenericSocketResponse(Object obj){
        this.obj = obj;
    }

    @Override
    public Object getResult() {
        return obj;
    }

}
