/*
 * Relays each buffer received on its channel to a paired channel and records activity times on the
 * shared forwarding handler. Writes and readability changes happen under that handler's lock. When
 * the paired channel backs up, reads pause on this side. When this channel becomes writable again,
 * reads resume on the paired one. Closing or an error on one side closes a channel.
 */
package com.torlelin.device.adbbridge;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

final class RelayHandler extends SimpleChannelUpstreamHandler {
	private final Channel client;
	private ForwarderHandler bridge;

	RelayHandler(final ForwarderHandler bridgeHandler, final Channel remoteChannel, boolean isRead) {
		this.bridge = bridgeHandler;
		this.client = remoteChannel;
	}

	public final void messageReceived(final ChannelHandlerContext ctx, final MessageEvent e) {
		
		ChannelBuffer msg = (ChannelBuffer) e.getMessage();
		// Sets both activity timestamps to the current time on every message. lazySet is an
		// ordered store without a full fence.
		bridge.lastReceived.lazySet(System.currentTimeMillis());
		bridge.lastSent.lazySet(System.currentTimeMillis());

		// Prints the backing array to standard output, decoded with the platform default charset.
		System.out.println(e.getChannel() + " <<< " + new String(msg.array()));

		// The write and the writability check share one lock with channelInterestChanged, so a
		// pause and a resume cannot interleave.
		synchronized (this.bridge.lock) {
			this.client.write(msg);
			if (this.client.isWritable() == false) {
				e.getChannel().setReadable(false);
			}
		}
	}

	/**
	 * When this channel can accept writes again, reads on the paired channel resume.
	 */
	public final void channelInterestChanged(final ChannelHandlerContext ctx, final ChannelStateEvent e) {
		synchronized (this.bridge.lock) {
			if (e.getChannel().isWritable()) {
				client.setReadable(true);
			}
		}
	}

	/**
	 * When this channel closes, the paired channel is closed too.
	 */
	public final void channelClosed(final ChannelHandlerContext ctx, final ChannelStateEvent e) {
		ForwarderHandler.closeChannel(this.client);
	}

	/**
	 * Logs the error and closes only the channel that raised it.
	 */
	public final void exceptionCaught(final ChannelHandlerContext ctx, final ExceptionEvent e) {
		ForwarderHandler._log.error("Exception caught : ", e.getCause());
		ForwarderHandler.closeChannel(e.getChannel());
	}
}
