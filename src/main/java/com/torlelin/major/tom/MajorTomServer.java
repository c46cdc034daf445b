/*
 * Serves Thrift requests on a loopback TCP port and hands them to a delegate built from the
 * manager's invocation dispatch. initServer fixes the port and builds a thread-pool server through
 * createArgs. startServer then runs that server on a daemon thread, and stopServer and isServing
 * act on it. The no-argument constructor leaves the server null, so startServer returns false
 * until initServer has run.
 */
package com.torlelin.major.tom;

import com.torlelin.major.tom.rpc.MajorTomDelegate;
import com.torlelin.major.tom.rpc.thrift.MajorTom;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import lombok.SneakyThrows;

import org.apache.thrift.TProcessor;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TServerTransport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thrift server for receiving action requests over the wire
 */
public class MajorTomServer {

    private static final Logger _log = LoggerFactory.getLogger(MajorTomServer.class);

    private TServer server;
    /**
     * Stays -1 after the no-argument constructor; initServer replaces it with a port from 0 to
     * 65535.
     */
    private int mPort;
    private MajorTomManager mManager;
    private String mName;

    public MajorTomServer() {
        mPort = -1;
    }

    public MajorTomServer(int port, MajorTomManager manager) {
        initServer(port, manager);
    }

    /**
     * Any port of 65536 or more, and any negative port, is replaced by a free port. For example,
     * 70000 is logged as an error, set to -1 and then swapped for getFreePort's result.
     */
    public void initServer(int port, MajorTomManager manager) {
        if (port >= 65536) {
            _log.error("Ignoring too large port #" + port);
            port = -1;
        }
        if (port < 0) {
            port = getFreePort();
        }
        // mPort and mManager must be assigned before createArgs runs, because createArgs reads
        // both.
        mPort = port;
        mManager = manager;
        server = new TThreadPoolServer(createArgs());
    }

    /**
     * Binding to port 0 makes the OS pick a vacant port; the socket is closed again before the
     * port number is returned.
     */
    public static int getFreePort() {
        try (ServerSocket serverSocket = new ServerSocket(0)) {
            int port = serverSocket.getLocalPort();
            serverSocket.close();

            _log.debug("Found vacant local port #" + port);

            return port;
        } catch (IOException e) {
            throw new IllegalStateException("Could not create sample server socket", e);
        }
    }

    /**
     * starts the internal server
     *
     * @return true iff successful
     */
    public boolean startServer(String name) {
        if (server == null) {
            _log.error("Cannot start an uninitialized '" + name + "' server");
            return false;
        }

        if (isServing()) {
            _log.warn("Cannot start an already running '" + name + "' server on port " + mPort);
            return false;
        }

        _log.info("Starting a '" + name + "' server on port " + mPort);
        // serve blocks while it runs, so it gets its own daemon thread, named for example
        // "device-9090"; a daemon thread does not keep the JVM alive.
        Thread t = new Thread(server::serve);
        t.setName(name + '-' + mPort);
        mName = name;
        t.setDaemon(true);
        t.start();
        return true;
    }

    public void stopServer() {
        if (server != null) {
            _log.info("Stopping '" + mName + "' server on port " + mPort);
            server.stop();
        }
    }

    public boolean isServing() {
        return server != null && server.isServing();
    }

    public int getPort() {
        return mPort;
    }

    /**
     * Requires mManager to be set, since its invocation dispatch backs the delegate.
     * A failure to bind the port is rethrown unchecked, as getFreePort's is.
     */
    @SneakyThrows
    protected TThreadPoolServer.Args createArgs() {
        MajorTomDelegate majorTomDelegate = new MajorTomDelegate(mManager.getInvocationDispatch());
        TProcessor processor = new MajorTom.Processor<>(majorTomDelegate);
        TServerTransport serverTransport = new TServerSocket(new InetSocketAddress("127.0.0.1", mPort));
        return new TThreadPoolServer.Args(serverTransport).processor(processor);
    }
}
