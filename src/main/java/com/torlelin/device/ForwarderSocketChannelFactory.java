/*
 * Connects channels and sockets for one agent, sending any port other than the agent's own remote
 * port through it as a forwarder connection. When the requested port differs from remotePort, the
 * connection goes to remotePort and AgentManagementClientFactory.configureForwarderSocket is given
 * the wanted port; a request for remotePort itself connects directly. The channel form ignores its
 * host argument and always uses the stored hostname, while the socket forms use the address passed
 * in.
 */
package com.torlelin.device;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.device.adb.chrome.SocketChannelFactory;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;

import lombok.Lombok;

class ForwarderSocketChannelFactory implements SocketChannelFactory {

    private String hostname;
    private int remotePort;

    public ForwarderSocketChannelFactory(String hostname, int remotePort) {
        this.hostname = hostname;
        this.remotePort = remotePort;
    }


    @Override
    public void connect(final SocketChannel channel, final String host, final int port) {
        try {
            if (port != remotePort) {
                channel.connect(new InetSocketAddress(hostname, remotePort));
                AgentManagementClientFactory.configureForwarderSocket(channel.socket(), port);
            } else {
                channel.connect(new InetSocketAddress(hostname, port));
            }
        } catch (Throwable t) {
            // Any failure, checked or not, is rethrown as is without wrapping or a declared
            // exception.
            throw Lombok.sneakyThrow(t);
        }

    }


    @Override
    public void connectSocket(final Socket socket, final InetAddress address, final int port,
                              final InetAddress localAddress, final int localPort, final int timeout) {
        try {
            // Binds to the local endpoint first, then reuses the four-argument form for the
            // forwarding choice.
            socket.bind(new InetSocketAddress(localAddress, localPort));
            connectSocket(socket, address, port, timeout);
        } catch (Throwable t) {
            throw Lombok.sneakyThrow(t);
        }
    }


    @Override
    public void connectSocket(final Socket socket, final InetAddress address, final int port, final int timeout) {
        try {
            if (remotePort != port) {
                socket.connect(new InetSocketAddress(address, remotePort), timeout);
                AgentManagementClientFactory.configureForwarderSocket(socket, port);
            } else {
                socket.connect(new InetSocketAddress(address, port), timeout);
            }
        } catch (Throwable t) {
            throw Lombok.sneakyThrow(t);
        }
    }

}
