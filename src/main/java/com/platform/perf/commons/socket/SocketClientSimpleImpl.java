package com.platform.perf.commons.socket;

import com.platform.perf.commons.util.IOUtil;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

/**
 * Sends one SocketRequest to a SocketServerSimpleImpl per call and reads back its SocketResponse.
 */
public class SocketClientSimpleImpl implements SocketClient {

    private String host;
    private int port;

    public SocketClientSimpleImpl(String host, int port) {
        this.host = host;
        this.port = port;
    }

    @Override
    public <T> T execute(SocketRequest request, SocketResponseHandler<T> responsehandler) throws SocketException {
        // The handler only ever sees a response. A failure throws before the handler is called.
        return responsehandler.handle(execute(request));
    }

    /**
     * @throws SocketException when the server cannot be reached or gives no response, as when the
     *             requested method fails on the server
     */
    @Override
    public SocketResponse execute(SocketRequest request) throws SocketException {
        // A new connection is opened for each request and closed in finally, whatever the outcome.
        Socket socket = null;
        ObjectOutputStream oos = null;
        ObjectInputStream ois = null;
        try {
            socket = new Socket(host, port);
            // the server opens its input first, so the output stream header must go out first
            oos = new ObjectOutputStream(socket.getOutputStream());
            oos.writeObject(request);
            oos.flush();
            ois = new ObjectInputStream(socket.getInputStream());
            return (SocketResponse) ois.readObject();
        } catch (Exception ex) {
            // Every failure becomes one SocketException. That covers connecting, writing, reading,
            // a class unknown on this side, and a reply that is not a SocketResponse.
            throw new SocketException("No response from " + host + ":" + port + " for " + request.getRequestMethod(), ex);
        } finally {
            // The streams are closed before the socket, and null ones are skipped.
            IOUtil.closeQuietly(ois);
            IOUtil.closeQuietly(oos);
            IOUtil.closeQuietly(socket);
        }
    }
}
