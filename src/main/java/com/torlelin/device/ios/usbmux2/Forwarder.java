/*
 * Contract for a closable forwarder that connects two socket addresses in a chosen direction and
 * wraps packets.
 */
package com.torlelin.device.ios.usbmux2;

import java.io.Closeable;
import java.net.SocketAddress;

public interface Forwarder extends Closeable {

	public abstract boolean isAlive();

	public abstract void connect(SocketAddress inputSocketAddress,
			SocketAddress outputSocketAddress, boolean localToRemote);

	public abstract Packet wrap(Packet packet);

}
