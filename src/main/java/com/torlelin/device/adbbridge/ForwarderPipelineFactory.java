/*
 * Builds a new pipeline for each accepted connection, with a fresh ForwarderHandler, so
 * per-connection state is never shared. The counter, channel group and AdbResponse are the same
 * objects for every connection. The counter serves as each handler's lastReceived, and the static
 * Forwarder.legacyMode is read each time a pipeline is built.
 */
package com.torlelin.device.adbbridge;

import java.util.concurrent.atomic.AtomicLong;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.socket.ClientSocketChannelFactory;

final class ForwarderPipelineFactory implements ChannelPipelineFactory {

	private final ClientSocketChannelFactory socketFactory;
	private final String remoteHost;
	private final int remotePort;
	private AtomicLong connectionCounter;
	private ChannelGroup channelGroup;
	private AdbResponse adbResponse;

	public ForwarderPipelineFactory(
			ClientSocketChannelFactory socketFactory,
			String remoteHost,
			int remotePort,
			AtomicLong connectionCounter,
			ChannelGroup channelGroup,
			AdbResponse adbResponse) {
		this.socketFactory = socketFactory;
		this.remoteHost = remoteHost;
		this.remotePort = remotePort;
		this.connectionCounter = connectionCounter;
		this.channelGroup = channelGroup;
		this.adbResponse = adbResponse;
	}

	public final ChannelPipeline getPipeline() {
		ChannelPipeline p = Channels.pipeline();
		p.addLast("handler", new ForwarderHandler(
				socketFactory, remoteHost, remotePort, connectionCounter, channelGroup,
				Forwarder.legacyMode, adbResponse));
		return p;
	}
}
