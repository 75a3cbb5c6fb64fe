package com.platform.perf.stubs;

import com.platform.perf.commons.event.BodyRequestLogonEM;
import com.platform.perf.commons.event.Event;
import com.platform.perf.commons.event.ResponseLogonEM;
import com.platform.perf.commons.event.ResponseMsg;
import com.platform.perf.commons.event.SoapMsg;
import com.platform.perf.commons.event.SoapResponse;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the Event Manager server, which is another program: it answers a logon with a
 * cookie and console id of its own making and each event with the reply code it was given (0 from
 * the command line), printing every event it receives. It speaks through this project's own SOAP
 * message classes.
 *
 * Start: java -cp target/classes:target/test-classes:target/lib/* com.platform.perf.stubs.EventManagerStub PORT
 */
public class EventManagerStub {
    private final ServerSocket server;
    private final int replyCode;
    private final AtomicInteger consoles = new AtomicInteger();
    /** every event received, in order */
    public final List<Event> events = new CopyOnWriteArrayList<Event>();

    public EventManagerStub(int port, int replyCode) throws IOException {
        this.server = new ServerSocket(port);
        this.replyCode = replyCode;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void start() {
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket)).start();
                } catch (IOException e) {
                    // closed
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void stop() throws IOException {
        server.close();
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream din = new DataInputStream(s.getInputStream());
            DataOutputStream dout = new DataOutputStream(s.getOutputStream());
            while (true) {
                SoapMsg request = new SoapMsg();
                request.receiveMsg(din);
                SoapMsg reply;
                if (request.getBody() instanceof BodyRequestLogonEM) {
                    int id = consoles.incrementAndGet();
                    System.out.println("logon: host=" + request.getHeader().getHost() + " client="
                            + ((BodyRequestLogonEM) request.getBody()).getClientType() + " console=" + id);
                    reply = new ResponseLogonEM("cookie-" + id, String.valueOf(id));
                } else {
                    for (Object entity : request.getBody().getEntities()) {
                        Event event = (Event) entity;
                        events.add(event);
                        System.out.println("event: console=" + request.getBody().getConsoleId() + " type=" + event.getType() + " source="
                                + event.getSource() + " operation=" + event.getOperation() + " severity=" + event.getSeverity() + " state="
                                + event.getState() + " time=" + event.getCreateTime());
                    }
                    reply = new ResponseMsg(new SoapResponse(replyCode, replyCode == 0 ? "OK" : "refused"));
                }
                reply.sendMsg(dout);
                dout.flush();
            }
        } catch (EOFException e) {
            // the client closed the connection
        } catch (Exception e) {
            System.out.println("error: " + e);
        }
    }

    public static void main(String[] args) throws Exception {
        EventManagerStub stub = new EventManagerStub(Integer.parseInt(args[0]), 0);
        System.out.println("Event Manager stand-in listening on port " + stub.getPort());
        stub.start();
        Thread.currentThread().join();
    }
}
