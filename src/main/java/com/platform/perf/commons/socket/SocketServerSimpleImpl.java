/*
 * Serves remote method calls over plain TCP. startup binds the port and starts one accept thread,
 * which passes each connection to invoke, and invoke starts a thread for that connection. That
 * thread reads one filtered, serialized SocketRequest. execute looks up the requested method on a
 * registered service class and calls it on a new instance, and the result is written back as a
 * GenericSocketResponse before the streams and socket close. shutdown closes the server socket,
 * which ends the accept loop; the server socket, service set and logger are shared by all these
 * threads.
 */
package com.platform.perf.commons.socket;

import com.platform.perf.commons.util.IOUtil;
import com.platform.perf.commons.util.Logger;
import com.platform.perf.commons.util.LoggerManager;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class SocketServerSimpleImpl implements SocketServer{

    private ServerSocket server;
    private int port;
    private Logger logger;
    /**
     * Read timeout in milliseconds (60 s) for each accepted socket, so a client that never sends
     * ends its thread with a logged timeout instead of holding it open.
     */
    private static final int DEFAULT_SO_TIMEOUT = 60000;
    /** A request holds only the product's classes and plain values of java.lang, java.util and java.math. */
    private static final ObjectInputFilter REQUEST_FILTER = ObjectInputFilter.Config.createFilter("com.platform.perf.**;java.lang.*;java.util.*;java.math.*;!*");
    /** The classes whose methods clients may call. */
    private Set<Class<?>> services;

    public SocketServerSimpleImpl(int port, Class<?>... services){
        this(port,LoggerManager.getLogger(SocketServerSimpleImpl.class), services);
    }

    public SocketServerSimpleImpl(int port,Logger logger, Class<?>... services){
        this.port = port;
        this.logger = logger;
        // Copied into a set so execute can test membership by Class identity; duplicates collapse,
        // and an empty list serves no class at all.
        this.services = new HashSet<Class<?>>(Arrays.asList(services));
    }

    @Override
    public void startup() throws SocketException {
        try{
            // Binding happens on the caller's thread, so a port already in use surfaces here as a
            // SocketException rather than inside the loop.
            server = new ServerSocket(this.port);
        }catch(Exception ex){
            throw new SocketException(ex.getMessage(),ex);
        }

        Thread thread = new Thread(new Runnable(){
            public void run(){
                // Runs until shutdown closes the server socket; accept blocks between connections.
                while(!server.isClosed()){
                    Socket socket = null;
                    try{
                        socket = server.accept();
                        socket.setSoTimeout(DEFAULT_SO_TIMEOUT);

                        invoke(socket);

                    }catch(IOException ex){
                        // Closing the server makes a blocked accept throw, and this check tells
                        // that normal stop from a real error, which is only logged before the loop
                        // goes on.
                        if(server.isClosed()){
                            break;
                        }
                        logger.error(ex.getMessage(),ex);
                    }
                }
            }
        });
        thread.start();
    }

    public void shutdown() throws SocketException {
        IOUtil.closeQuietly(server);
    }

    private void invoke(final Socket socket){
        // this thread is to receive requests from client side, and put the result back
        Thread thread = new Thread(new Runnable(){
            public void run(){
                ObjectInputStream ois = null;
                ObjectOutputStream oos = null;

                try{
                    ois = new ObjectInputStream(socket.getInputStream());
                    // Set before the first readObject, so any class outside the pattern list makes
                    // readObject throw, and the connection ends with a logged error.
                    ois.setObjectInputFilter(REQUEST_FILTER);
                    // The ObjectInputStream constructor above already blocked until the client's
                    // stream header arrived, and this constructor writes the server's own header.
                    oos = new ObjectOutputStream(socket.getOutputStream());

                    Object obj = ois.readObject();

                    // Any object that is not a SocketRequest fails this cast; the error is caught
                    // and logged, and the client gets no response.
                    SocketRequest request=(SocketRequest)obj;

                    SocketResponse response = execute(request);
                    oos.writeObject(response);
                    oos.flush();

                }catch(Exception ex){
                    // A failure at any step, such as a filter rejection, a timeout, a missing
                    // method or an exception from the called method, is only logged, and nothing
                    // is written back.
                    logger.error(ex.getMessage(),ex);
                }finally{
                    IOUtil.closeQuietly(ois);
                    IOUtil.closeQuietly(oos);
                    IOUtil.closeQuietly(socket);
                }
            }
        });
        thread.start();
    }

    private SocketResponse execute(SocketRequest request) throws Exception{
        Class clazz = request.getRequestClass();
        // Only classes passed to the constructor are callable; the test is exact Class identity,
        // so a subclass or an interface of a service is refused.
        if(!services.contains(clazz)){
            throw new SocketException(clazz + " is not served here", null);
        }
        String methodName = request.getRequestMethod();
        Class<?>[] parameterTypes = request.getRequestParameterTypes();

        // getDeclaredMethod finds only methods declared on the class itself, not inherited ones,
        // and the parameter types must match exactly, so int and Integer differ.
        Method method = clazz.getDeclaredMethod(methodName, parameterTypes);
        Object[] parameterValues = request.getRequestParameterValues();
        // Each call builds a new instance through the no-argument constructor, so instance fields
        // do not carry over between requests; exceptions from the method arrive wrapped in
        // InvocationTargetException.
        Object obj = method.invoke(clazz.newInstance(), parameterValues);
        return new GenericSocketResponse(obj);
    }

}
