/*
 * Listens for an outbound connect to finish for a forwarding handler. If the connect fails, it
 * logs the remote port and closes the channel it was given. If it succeeds, it makes that channel
 * readable and adds the handler's remote channel to the handler's channel group.
 */
package com.torlelin.device.adbbridge;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;

final class ConnectListener implements ChannelFutureListener {

	private ForwarderHandler handler;
	private Channel channel;

	ConnectListener(ForwarderHandler bridgeHandler, Channel remoteChannel) {

		this.handler = bridgeHandler;
		this.channel = remoteChannel;
	}

	public final void operationComplete(ChannelFuture future) {
	
		if (!future.isSuccess()) {
			ForwarderHandler._log.error("could not open socket to " + handler.remotePort,
					future.getCause());
			this.channel.close();
			return;
		}

		// Reading resumes on this channel only after the connect has succeeded.
		this.channel.setReadable(true);
		this.handler.channelGroup.add(this.handler.remoteChannel);
	}

}
