/*
 * Presents an AFUNIXSocket as a java.net.Socket, so a Unix domain socket can be handed to code
 * written against Socket. The overridden methods forward to the wrapped socket, except
 * setTcpNoDelay and setSoTimeout, which do nothing. The Socket superclass itself is never
 * connected, so its own state means nothing.
 */
package com.torlelin.image.agent.iphone.iosbridge;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;

import org.newsclub.net.unix.AFUNIXSocket;

/**
 * The suppression covers the two empty setters, which use no instance state.
 */
@SuppressWarnings("static-method")
final class UnixSocketAdapter extends Socket {

	private AFUNIXSocket unixSocket;

	/**
	 * Nothing is opened here; connect and bind below act on usocket.
	 */
	UnixSocketAdapter(AFUNIXSocket usocket, String name) {
		unixSocket = usocket;
	}

	@Override
	public final void bind(SocketAddress bindpoint) throws IOException {
		unixSocket.bind(bindpoint);
	}

	@Override
	public final void connect(SocketAddress endpoint) throws IOException {
		unixSocket.connect(endpoint);
	}

	/**
	 * The timeout is in milliseconds and goes straight to the wrapped socket's connect.
	 */
	@Override
	public final void connect(SocketAddress endpoint, int timeout) throws IOException {
		unixSocket.connect(endpoint, timeout);
	}

	@Override
	public final String toString() {
		return unixSocket.toString();
	}

	@Override
	public final InetAddress getInetAddress() {
		return unixSocket.getInetAddress();
	}

	@Override
	public final InetAddress getLocalAddress() {
		return unixSocket.getLocalAddress();
	}

	@Override
	public final int getPort() {
		return unixSocket.getPort();
	}

	@Override
	public final int getLocalPort() {
		return unixSocket.getLocalPort();
	}

	@Override
	public final SocketAddress getRemoteSocketAddress() {
		return unixSocket.getRemoteSocketAddress();
	}

	@Override
	public final SocketAddress getLocalSocketAddress() {
		return unixSocket.getLocalSocketAddress();
	}

	@Override
	public final SocketChannel getChannel() {
		return unixSocket.getChannel();
	}

	/**
	 * Streams come from the wrapped socket, so reads and writes go through the Unix domain socket.
	 */
	@Override
	public final InputStream getInputStream() throws IOException {
		return unixSocket.getInputStream();
	}

	@Override
	public final OutputStream getOutputStream() throws IOException {
		return unixSocket.getOutputStream();
	}

	/**
	 * Ignored, so getTcpNoDelay reports the wrapped socket's setting, not the value passed here.
	 */
	@Override
	public final void setTcpNoDelay(boolean aOn) {
	}

	@Override
	public final boolean getTcpNoDelay() throws SocketException {
		return unixSocket.getTcpNoDelay();
	}

	/**
	 * Socket options from here on are passed to the wrapped socket unchanged; whether each has any
	 * effect is up to that socket.
	 */
	@Override
	public final void setSoLinger(boolean aOn, int aLinger) throws SocketException {
		unixSocket.setSoLinger(aOn, aLinger);
	}

	@Override
	public final int getSoLinger() throws SocketException {
		return unixSocket.getSoLinger();
	}

	@Override
	public final void sendUrgentData(int data) throws IOException {
		unixSocket.sendUrgentData(data);
	}

	@Override
	public final void setOOBInline(boolean on) throws SocketException {
		unixSocket.setOOBInline(on);
	}

	@Override
	public final boolean getOOBInline() throws SocketException {
		return unixSocket.getOOBInline();
	}

	/**
	 * Ignored, so reads keep the wrapped socket's current timeout, and getSoTimeout reports that
	 * value rather than aTimeout.
	 */
	@Override
	public final void setSoTimeout(int aTimeout) {
	}

	@Override
	public final int getSoTimeout() throws SocketException {
		return unixSocket.getSoTimeout();
	}

	@Override
	public final void setSendBufferSize(int size) throws SocketException {
		unixSocket.setSendBufferSize(size);
	}

	@Override
	public final int getSendBufferSize() throws SocketException {
		return unixSocket.getSendBufferSize();
	}

	@Override
	public final void setReceiveBufferSize(int size) throws SocketException {
		unixSocket.setReceiveBufferSize(size);
	}

	@Override
	public final int getReceiveBufferSize() throws SocketException {
		return unixSocket.getReceiveBufferSize();
	}

	@Override
	public final void setKeepAlive(boolean on) throws SocketException {
		unixSocket.setKeepAlive(on);
	}

	@Override
	public final boolean getKeepAlive() throws SocketException {
		return unixSocket.getKeepAlive();
	}

	@Override
	public final void setTrafficClass(int tc) throws SocketException {
		unixSocket.setTrafficClass(tc);
	}

	@Override
	public final int getTrafficClass() throws SocketException {
		return unixSocket.getTrafficClass();
	}

	@Override
	public final void setReuseAddress(boolean on) throws SocketException {
		unixSocket.setReuseAddress(on);
	}

	@Override
	public final boolean getReuseAddress() throws SocketException {
		return unixSocket.getReuseAddress();
	}

	/**
	 * Closes the wrapped socket; isClosed below follows its state, not the superclass's.
	 */
	@Override
	public final void close() throws IOException {
		unixSocket.close();
	}

	/**
	 * Half-closing input or output acts on the wrapped socket only.
	 */
	@Override
	public final void shutdownInput() throws IOException {
		unixSocket.shutdownInput();
	}

	@Override
	public final void shutdownOutput() throws IOException {
		unixSocket.shutdownOutput();
	}

	/**
	 * Connection state is the wrapped socket's, so callers checking isConnected see the Unix
	 * socket's status.
	 */
	@Override
	public final boolean isConnected() {
		return unixSocket.isConnected();
	}

	@Override
	public final boolean isBound() {
		return unixSocket.isBound();
	}

	@Override
	public final boolean isClosed() {
		return unixSocket.isClosed();
	}

	@Override
	public final boolean isInputShutdown() {
		return unixSocket.isInputShutdown();
	}

	@Override
	public final boolean isOutputShutdown() {
		return unixSocket.isOutputShutdown();
	}

	/**
	 * Performance preferences are passed through unchanged as well.
	 */
	@Override
	public final void setPerformancePreferences(int connectionTime, int latency, int bandwidth) {
		unixSocket.setPerformancePreferences(connectionTime, latency, bandwidth);
	}
}
