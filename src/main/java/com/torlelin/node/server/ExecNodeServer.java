/*
 * Keeps at most one loopback-only server per process. start replaces any running instance, and
 * init binds the socket and hands listen to the background executor via ListenerTask. listen then
 * starts a ClientHandler task for each accepted connection. close sets the shared closed flag read
 * by listen and by every handler, and closes the server socket so that a blocked accept returns.
 */
package com.torlelin.node.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

import com.torlelin.utils.scheduling.BackgroundExecutor;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecNodeServer {
    final static Logger _log = LoggerFactory.getLogger(ExecNodeServer.class);
    private ServerSocket serverSocket;
    int port;
    AtomicBoolean closed = new AtomicBoolean(false);
    private static ExecNodeServer instance = null;
    
      private ExecNodeServer(int port) {
        this.port = port;
    }

    public static void start(int port) {
        synchronized(ExecNodeServer.class) {
            if(instance != null) {
                // Closing the old instance first frees its port before the new instance binds.
                stop();
            }
            instance = new ExecNodeServer(port);
            instance.init();
        }
    }

    public static void stop() {
        synchronized(ExecNodeServer.class) {
            if(instance!=null) {
                instance.close();
                instance=null;
            }
        }
    }

    private void init() {
        try {
            _log.info("Starting exec node server on port "+this.port);
            // A backlog of 0 makes ServerSocket use its default queue length.
            this.serverSocket = new ServerSocket(this.port, 0, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            this.close();
            throw new RuntimeException("Could not create server socket", e);
        }

        BackgroundExecutor.getInstance().submitNamedTask("ExecNodeServer on "+this.port,new ListenerTask(this));
    }

    public boolean isClosed() {
        return this.closed.get();
    }

    final void listen() {
        while(!isClosed()) {
            try {
                Socket clientSocket = serverSocket.accept();
                String msg = "Got connection from "+clientSocket.getRemoteSocketAddress();
                _log.info(msg);
                // A connection accepted while close is running is dropped instead of being handed
                // to a handler.
                if (!this.closed.get()) {
                    BackgroundExecutor.getInstance().submitNamedTask(Thread.currentThread().getName()+"<-"+clientSocket.getRemoteSocketAddress(), new ClientHandler(this, clientSocket));
                } else {
                    IOUtils.closeQuietly(clientSocket);
                }
            } catch (IOException e) {
                // After close() the blocked accept throws; that failure is logged here once before
                // the loop sees the closed flag and exits. Other accept failures leave the loop
                // running.
                _log.warn("could not accept connection",e);
            }
        }
    }

 
    private void close() {
        synchronized(ExecNodeServer.class) {
            _log.info("Closing ExecNodeServer on "+this.port);
            closed.set(true);
            IOUtils.closeQuietly(this.serverSocket);
        }
    }

   
}
