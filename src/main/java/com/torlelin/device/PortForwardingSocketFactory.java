/*
 * Redirects socket connections through one forwarding port. A request for any port other than
 * remotePort connects to remotePort instead and then passes the requested port to
 * AgentManagementClientFactory.configureForwarderSocket, while a request for remotePort itself is
 * connected directly. Checked exceptions leave unchecked through SneakyThrows.
 */
package com.torlelin.device;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.device.adb.chrome.SocketChannelFactory;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;

import lombok.SneakyThrows;

final class PortForwardingSocketFactory implements SocketChannelFactory {
    private String hostname;
    private int remotePort;

    public PortForwardingSocketFactory(String hostname, int remotePort) {
        this.hostname = hostname;
        this.remotePort = remotePort;
    }

    @Override
    @SneakyThrows
    public void connect(SocketChannel socketChannel, String s, int port) {
        if (port != remotePort) {
            socketChannel.connect(
                    new InetSocketAddress(hostname, remotePort));
            AgentManagementClientFactory.configureForwarderSocket(
                    socketChannel.socket(), port);
        } else {
            socketChannel.connect(new InetSocketAddress(hostname, port));
        }
    }

    @Override
    @SneakyThrows
    public void connectSocket(Socket socket, InetAddress inetAddress1, int port1, InetAddress inetAddress2, int port2, int timeout) {
        socket.bind(new InetSocketAddress(inetAddress2, port2));
        connectSocket(socket, inetAddress1, port1, timeout);
    }

    @Override
    @SneakyThrows
    public void connectSocket(Socket socket, InetAddress inetAddress, int port, int timeout) {
        if (remotePort != port) {
            socket.connect(new InetSocketAddress(inetAddress, remotePort), timeout);
            AgentManagementClientFactory.configureForwarderSocket(socket, port);
        } else {
            socket.connect(new InetSocketAddress(inetAddress, port), timeout);
        }
    }

}
