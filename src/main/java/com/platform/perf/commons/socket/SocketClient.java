/*
 * Contract for sending one request and getting its response, either raw or mapped through a
 * handler.
 */
package com.platform.perf.commons.socket;

public interface SocketClient {

    public <T> T execute(SocketRequest request,SocketResponseHandler<T> responsehandler)throws SocketException;
    public SocketResponse execute(SocketRequest request) throws SocketException;
}
