/*
 * Result carrier for one request, Serializable so it can be written to an object stream.
 */
package com.platform.perf.commons.socket;

import java.io.Serializable;

public interface SocketResponse extends Serializable{

    public Object getResult();

}
