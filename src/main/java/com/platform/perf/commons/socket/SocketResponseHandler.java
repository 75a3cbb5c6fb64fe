/*
 * Maps a received response to the typed value that SocketClient.execute returns.
 */
package com.platform.perf.commons.socket;

public interface SocketResponseHandler<T>  {

    public T handle(SocketResponse response);

}
