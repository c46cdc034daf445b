package com.torlelin.device.ios.usbmux;

import com.torlelin.image.agent.iphone.iosbridge.MuxProtocolException;
import com.torlelin.utils.OsUtils2;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.SocketFactory;

import org.apache.commons.io.IOUtils;
import org.newsclub.net.unix.AFUNIXSocket;
import org.newsclub.net.unix.AFUNIXSocketAddress;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A listening connection to the usbmux daemon. A thread reads the daemon's device messages and
 * hands them to the callback; when the connection drops, the callback hears connectionClosed and
 * the thread connects and listens again until close is called.
 */
public class UsbmuxConnection extends SocketConnection {
    private static final Logger _log = LoggerFactory.getLogger(UsbmuxConnection.class);

    private final UsbmuxCallback callback;
    private volatile boolean closed = false;
    private final Thread listenerThread;

    public UsbmuxConnection(UsbmuxCallback callback) throws IOException {
        this(DEFAULT_HOST, DEFAULT_PORT, null, callback);
    }

    public UsbmuxConnection(String host, int port, SocketFactory socketFactory, UsbmuxCallback callback) throws IOException {
        super(host, port, socketFactory);
        this.callback = callback;
        socket = openSocket(host, port, socketFactory);
        listenerThread = new Thread(this::listen, "Usbmux listener " + host + ":" + port);
        listenerThread.setDaemon(true);
        listenerThread.start();
    }

    /**
     * The devices attached to the local daemon now: after a Listen request the daemon announces
     * every attached device, so the Attached messages are gathered until none comes for a second.
     */
    public static List<UsbmuxDevice> listDevices() throws IOException {
        List<UsbmuxDevice> devices = new ArrayList<>();
        Socket socket = openSocket(DEFAULT_HOST, DEFAULT_PORT, null);
        try {
            UsbmuxProtocol protocol = new UsbmuxProtocol(socket);
            protocol.start();
            while (true) {
                Map<String, Object> message;
                try {
                    message = protocol.readMessage(1000);
                } catch (SocketTimeoutException e) {
                    break;
                }
                if (message != null && protocol.attachedMessageType.equals(message.get("messageType"))) {
                    devices.add((UsbmuxDevice) message.get("USBMuxDevice"));
                }
            }
        } finally {
            IOUtils.closeQuietly(socket);
        }
        return devices;
    }

    /**
     * On macOS a local daemon is reached through its unix socket, otherwise over TCP (through the
     * factory when one is given).
     */
    static Socket openSocket(String host, int port, SocketFactory socketFactory) throws IOException {
        if (OsUtils2.isMacOs() && (host.equalsIgnoreCase("localhost") || host.equals("127.0.0.1"))) {
            Socket socket = AFUNIXSocket.newInstance();
            socket.connect(new AFUNIXSocketAddress(new File(USBMUXD_SOCKET_PATH)), 30 * 1000);
            return socket;
        }
        if (socketFactory != null) {
            return socketFactory.createSocket(host, port);
        }
        Socket socket = new Socket(Proxy.NO_PROXY);
        socket.connect(new InetSocketAddress(host, port), 30 * 1000);
        return socket;
    }

    private void listen() {
        int failures = 0;
        while (!closed) {
            try {
                UsbmuxProtocol protocol = new UsbmuxProtocol(socket);
                protocol.start();
                while (!closed) {
                    Map<String, Object> message;
                    try {
                        message = protocol.readMessage(0);
                    } catch (Exception e) {
                        // A message of a type the protocol does not know is skipped; the stream
                        // stays aligned because its payload was read whole. Any other protocol
                        // error (such as a stream that ends within a message) drops the connection.
                        if (e instanceof MuxProtocolException && e.getMessage().startsWith("Unexpected messageType")) {
                            _log.debug("Skipped usbmux message: " + e.getMessage());
                            continue;
                        }
                        throw e;
                    }
                    failures = 0;
                    Object type = message.get("messageType");
                    if (protocol.attachedMessageType.equals(type)) {
                        callback.deviceConnected(this, (UsbmuxDevice) message.get("USBMuxDevice"));
                    } else if (protocol.detachedMessageType.equals(type)) {
                        callback.deviceDisconnected(this, (Integer) message.get("DeviceId"));
                    }
                }
            } catch (Exception e) {
                if (closed) {
                    break;
                }
                _log.debug("Usbmux connection to " + host + ":" + port + " failed", e);
                callback.connectionClosed(this);
                failures++;
                // 1 s after the first failure, growing to 5 s.
                try {
                    Thread.sleep(Math.min(failures * 1000, 5000));
                } catch (InterruptedException ie) {
                    break;
                }
                IOUtils.closeQuietly(socket);
                try {
                    socket = openSocket(host, port, socketFactory);
                } catch (IOException reconnectFailure) {
                    _log.debug("Usbmux reconnect to " + host + ":" + port + " failed", reconnectFailure);
                }
            }
        }
    }

    @Override
    public void close() {
        closed = true;
        super.close();
        listenerThread.interrupt();
    }
}
