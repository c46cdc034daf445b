/*
 * Holds the settings and Netty resources of one forwarding listener: a local port relayed to a
 * remote host and port, with the bootstrap, executors, listening channel and the group of open
 * channels. Its toString gives a one-line status that marks the forwarder usable only when a
 * bootstrap is set and the last activity lies within the past hour.
 */
package com.torlelin.device.adbbridge;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.ClientSocketChannelFactory;

/**
 * Configuration and Netty resources of one forwarding listener.
 */
public class Forwarder {
	
	static Logger _log = Logger.getLogger(Forwarder.class);
	final int localPort; // ADB
	final String remoteHost;
	final int remotePort;
	ServerBootstrap bootstrap;
	/**
	 * Starts at construction time, so a new forwarder counts as recently active.
	 */
	AtomicLong lastActivity = new AtomicLong(System.currentTimeMillis());
	ClientSocketChannelFactory socketFactory;
	ExecutorService bossExecutor;
	ExecutorService workerExecutor;
	ExecutorService ioExecutor;
	ExecutorService timerExecutor;
	Channel channel;
	String name;
	/**
	 * Static, so it is shared by every forwarder.
	 */
	public static boolean legacyMode = false;
	/**
	 * Each channel in this group is counted and listed by toString.
	 */
	ChannelGroup channelGroup = new DefaultChannelGroup();
	AdbResponse adbResponse;

	public Forwarder(String name, int localPort, String remoteHost,
			int remotePort, AdbResponse adbResponse) {
		this.localPort = localPort;
		this.remoteHost = remoteHost;
		this.remotePort = remotePort;
		this.name = name;
		this.adbResponse = adbResponse;
	}

	@Override
	public String toString() {
		// The usable window is 60*60*1000 = 3,600,000 ms, so activity 30 minutes ago counts as
		// usable and 61 minutes ago does not.
		return new StringBuilder("Forwarder{")
				.append(name+":")
				.append(localPort)
				.append("-->")
				.append(remotePort)
				.append(", ")
				.append(DateFormat.getDateTimeInstance().format(
						new Date(lastActivity.get())))
				.append(",usable = ")
				.append(bootstrap != null
					  && System.currentTimeMillis() - lastActivity.get() < (60 * 60 * 1000))
				.append(" channels = (")
				.append(channelGroup.size())
				.append(")")
				.append(Arrays.toString(channelGroup.toArray()))
				.append("}").toString();
	}

}
