package com.platform.perf.commons.socket;

import com.platform.perf.commons.util.IOUtil;
import com.platform.perf.commons.util.Logger;
import com.platform.perf.commons.util.LoggerManager;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;

public class SocketServerSimpleImpl implements SocketServer{

    private ServerSocket server;
    private int port;
    private Logger logger;
    private static final int DEFAULT_SO_TIMEOUT = 60000;

    public SocketServerSimpleImpl(int port){
        this(port,LoggerManager.getLogger(SocketServerSimpleImpl.class));
    }

    public SocketServerSimpleImpl(int port,Logger logger){
        this.port = port;
        this.logger = logger;
    }

    @Override
    public void startup() throws SocketException {
        try{
            server = new ServerSocket(this.port);
        }catch(Exception ex){
            throw new SocketException(ex.getMessage(),ex);
        }

        Thread thread = new Thread(new Runnable(){
            public void run(){
                while(!server.isClosed()){
                    Socket socket = null;
                    try{
                        socket = server.accept();
                        socket.setSoTimeout(DEFAULT_SO_TIMEOUT);

                        invoke(socket);

                    }catch(IOException ex){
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
                    oos = new ObjectOutputStream(socket.getOutputStream());

                    Object obj = ois.readObject();

                    SocketRequest request=(SocketRequest)obj;

                    SocketResponse response = execute(request);
                    oos.writeObject(response);
                    oos.flush();

                }catch(Exception ex){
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
        String methodName = request.getRequestMethod();
        Class<?>[] parameterTypes = request.getRequestParameterTypes();

        Method method = clazz.getDeclaredMethod(methodName, parameterTypes);
        Object[] parameterValues = request.getRequestParameterValues();
        Object obj = method.invoke(clazz.newInstance(), parameterValues);
        return new GenericSocketResponse(obj);
    }

}
