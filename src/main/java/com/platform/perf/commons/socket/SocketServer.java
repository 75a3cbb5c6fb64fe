/*
 * Lifecycle contract for a server: startup begins serving and shutdown stops it.
 */
package com.platform.perf.commons.socket;

public interface SocketServer {

    public void startup()throws SocketException;
    public void shutdown()throws SocketException;

}
