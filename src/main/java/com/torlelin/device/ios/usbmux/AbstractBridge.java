/*
 * Opens a mux connection and has it forward to a port on a device. connectTo stores serial,
 * service and device port, then connect opens the socket through createSocket, takes the local
 * port from the subclass via resolvePort and issues the mux connect. On macOS with a local host
 * the socket is a unix domain socket; otherwise it is TCP, made by the socket factory when one is
 * given.
 */
package com.torlelin.device.ios.usbmux;

import com.torlelin.utils.OsUtils2;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;

import javax.net.SocketFactory;

import lombok.SneakyThrows;

import org.newsclub.net.unix.AFUNIXSocket;
import org.newsclub.net.unix.AFUNIXSocketAddress;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mux connection that, once its socket is open, asks the mux to connect to devicePort. It records host
 * and port only after that succeeds.
 */
public abstract class AbstractBridge extends SocketConnection {

    protected static Logger _log = LoggerFactory.getLogger(AbstractBridge.class);
    /**
     * Boxed flags; isConnected unboxes connected, which stays false until a mux connect succeeds.
     */
    public Boolean connected = false;
    public Boolean closing = false;
    String connectedHost = null;
    long connectedPort = -1;
    private Service service = null;
    protected String deviceSerial = null;
    long devicePort = -1;

    public AbstractBridge(String connectedHost, int connectedPort, SocketFactory socketFactory) {
        super(connectedHost, connectedPort, socketFactory);
    }

    public AbstractBridge() {
    }

    /**
     * The fields must be set before connect(), since createSocket reads service for the unix
     * socket name and connect reads devicePort.
     */
    protected void connectTo(String deviceSerial, Service service, int devicePort) {
        this.deviceSerial = deviceSerial;
        this.service = service;
        this.devicePort = devicePort;
        connect();
    }

    public String getConnectedHost() {
        return connectedHost;
    }

    public long getConnectedPort() {
        return connectedPort;
    }

   public String getDeviceSerial(){
        return deviceSerial;
    }

    private void connect() {
        createSocket();

        int resolvedPort = resolvePort();
        try {
            muxStream.connect(resolvedPort, devicePort);
            muxStream.setTimeout(5 * 1000);
        } catch (Exception e) {
            // Closing releases the socket when the mux connect fails, and the original exception
            // is then rethrown.
            close();
            throw e;
        }

        connected = true;
        // The recorded host is the device serial, not the socket host, and the recorded port is
        // the device port.
        this.connectedHost = deviceSerial;
        this.connectedPort = devicePort;
    }

    protected abstract int resolvePort();

    @SneakyThrows
    protected void createSocket() {
        try {
            socket = new Socket(Proxy.NO_PROXY);
            // On macOS a local connection goes through the usbmuxd unix domain socket
            if (OsUtils2.isMacOs() &&
                    (this.host.equalsIgnoreCase("localhost") || this.host.equals("127.0.0.1"))) {
                File socketFile = new File(USBMUXD_SOCKET_PATH);
                // The service name labels the unix socket, so service must already be set by
                // connectTo.
                socket = new NamedUnixSocket(AFUNIXSocket.newInstance(), this.service.name());
                socket.connect(new AFUNIXSocketAddress(socketFile), 30 * 1000);
            } else {
                if (this.socketFactory != null) {
                    // With a factory the socket targets DEFAULT_PORT rather than this.port, and
                    // the plain socket made above is dropped unconnected.
                    socket = this.socketFactory.createSocket(this.host, SocketConnection.DEFAULT_PORT);
                } else {
                    socket.connect(new InetSocketAddress(this.host, this.port), 30 * 1000);
                }
            }
        } catch (IOException e) {
            // Any IOException from connecting is rewrapped with a message about the mobile device
            // service, keeping the cause.
            throw new IOException(
                    "Failed to connect a socket to Apple Mobile Device Service (AMDS). \n" +
                            "Please verify iTunes is properly installed on your machine, and AMDS is running, \n" +
                            "or try to stop and restart the service.", e);
        }
        muxStream = new MuxStream(socket);
    }

    @Override
    public void close() {
        try {
            socket.close();
            connected = false;
            closing = false;
        } catch (IOException e) {
            _log.warn("Exception during bridge close", e);
        }
    }

    public long getBridgePort() {
        return connectedPort;
    }

    public Socket getSocket() {
        return socket;
    }

    public Service getService() {
        return service;
    }

    public void setService(Service service) {
        this.service = service;
    }

    public boolean isConnected() {
        return connected;
    }

}
