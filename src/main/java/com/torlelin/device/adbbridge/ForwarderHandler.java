/*
 * Relays one accepted local connection to a remote host and port using Netty 3. On open, it
 * connects a client channel whose RelayHandler carries data back to the local channel. If an
 * AdbResponse is set, each incoming message is read as an adb host request until a transport
 * succeeds. Each request is then answered locally (FAIL code) or rewritten or passed to the remote
 * side (OK code). After that, bytes are relayed raw. A write to a channel that cannot accept more
 * pauses reads on the sending side, and channelInterestChanged resumes remote reads. A shared lock
 * serializes message handling against interest changes.
 */
package com.torlelin.device.adbbridge;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;
import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.socket.ClientSocketChannelFactory;

class ForwarderHandler extends SimpleChannelUpstreamHandler {

	public static Logger _log = Logger.getLogger(ForwarderHandler.class);
	
	private final ClientSocketChannelFactory socketFactory;

	private final String remoteHost;
	final int remotePort;
	private final boolean usbFlag;

	/**
	 * Shared with other handlers from the same factory. Set to the current time on open and on
	 * every message.
	 */
	AtomicLong lastReceived;
	AtomicLong lastSent;
	final Object lock = new Object();
	/**
	 * Assigned in channelOpen before the connect completes, and read from Netty I/O threads.
	 */
	volatile Channel remoteChannel;
	ChannelGroup channelGroup;
	
	private AdbResponse adbResponse = null;
	/**
	 * Id of the local channel, used later to find that channel in channelGroup for local replies.
	 */
	private int channelId;
	/**
	 * Set only after a successful host:transport request. From then on, every message passes
	 * through unparsed.
	 */
	private boolean transportSet;

	public ForwarderHandler(ClientSocketChannelFactory socketFactory,
			String remoteHost, int remotePort,
			AtomicLong lastReceived, ChannelGroup channelGroup,
			boolean usbFlag, AdbResponse adbResponse) {
		this(socketFactory, remoteHost, remotePort, lastReceived, channelGroup, usbFlag);
		this.adbResponse = adbResponse;
	}
	private ForwarderHandler(ClientSocketChannelFactory socketFactory,
			String remoteHost, int remotePort,
			AtomicLong lastReceived, ChannelGroup channelGroup, boolean usbFlag) {
		this.socketFactory = socketFactory;
		this.remoteHost = remoteHost;
		this.remotePort = remotePort;
		this.lastReceived = lastReceived;
		this.channelGroup = channelGroup;
		this.lastSent = new AtomicLong();
		this.usbFlag = usbFlag;
	}

	@Override
	public void channelOpen(ChannelHandlerContext ctx, ChannelStateEvent e) {
		Channel local = e.getChannel();
		
		lastReceived.set(System.currentTimeMillis());
		lastSent.set(System.currentTimeMillis());
		
		channelGroup.add(local);

		// The new local channel starts with reads off. The connect future and this channel go to
		// ConnectListener.
		local.setReadable(false);
		
		ClientBootstrap rm = new ClientBootstrap(socketFactory);
		channelId = e.getChannel().getId();
		rm.getPipeline().addLast("handler", new RelayHandler(this, e.getChannel(), usbFlag));
		ChannelFuture f = rm.connect(new InetSocketAddress(remoteHost, remotePort));
		this.remoteChannel = f.getChannel();
		f.addListener(new ConnectListener(this, local)); 

	}

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
		ChannelBuffer buf = (ChannelBuffer) e.getMessage();
		lastReceived.set(System.currentTimeMillis());
		lastSent.set(System.currentTimeMillis());
		System.err.println(e.getChannel() + " <<< " + new String(buf.array()));
		synchronized (this.lock) {
			// Plain relay path, used with no AdbResponse or once the transport is set. Local reads
			// pause while the remote side cannot take more data.
			if (adbResponse == null || transportSet) {
				remoteChannel.write(buf);
				if (!remoteChannel.isWritable()) {
					e.getChannel().setReadable(false);
				}
				return;
			}

			byte[] bytes = buf.array();
			ForwardResult r;
			if (bytes == null || bytes.length == 0) {
				r = null;
			} else {
				String data = new String(bytes);
				// Requests begin with a four-digit hex length: "host:version" has 12 characters,
				// hence "000c". The version request passes through unchanged.
				if (data.startsWith("000chost:version")) {
					r = new ForwardResult(adbResponse, ResultCode.OK, data.getBytes());
				} else if (data.startsWith("0009host:kill")) {
					r = new ForwardResult(adbResponse, ResultCode.FAIL, AdbResponse.failEmpty);
				} else if (data.startsWith("000chost:devices") 
						|| data.startsWith("000ehost:devices-l")
						|| data.startsWith("0012host:track-devices")) {
					r = new ForwardResult(adbResponse, ResultCode.FAIL, AdbResponse.transportResponse);
				} else if (data.contains("host:emulator:")) {
					r = new ForwardResult(adbResponse, ResultCode.FAIL, AdbResponse.failEmpty);
				} else if (data.contains("host:transport:")) {
					// A serial that starts with this device's serial passes through. Any other
					// serial gets "OKAY0007unknown" locally.
					String[] parts = data.split("host:transport:");
					if (parts.length != 2) {
						r = new ForwardResult(adbResponse, ResultCode.FAIL, AdbResponse.failEmpty);
					} else {
						r = (parts[1].startsWith(adbResponse.serial))
								? new ForwardResult(adbResponse, ResultCode.OK, data.getBytes())
								: new ForwardResult(adbResponse, ResultCode.FAIL, AdbResponse.okayUnknown);
					}
				} else if (data.contains("host:transport-usb")) {
					if (adbResponse.local) {
						r = new ForwardResult(adbResponse, ResultCode.FAIL, AdbResponse.failUsbOrLocal);
					} else {
						String x = String.format("host:transport:%s", adbResponse.serial);
						x = AdbResponse.toHexLength(x.length()) + x;
						r = new ForwardResult(adbResponse, ResultCode.OK, x.getBytes());
					}
				} else if (data.contains("host:transport-local")) {
					if (!adbResponse.local) {
						r = new ForwardResult(adbResponse, ResultCode.FAIL, AdbResponse.failUsbOrLocal);
					} else {
						String x = String.format("host:transport:%s", adbResponse.serial);
						x = AdbResponse.toHexLength(x.length()) + x;
						r = new ForwardResult(adbResponse, ResultCode.OK, x.getBytes());
					}
				} else if (data.contains("host:transport-any")) {
					String x = String.format("host:transport:%s", adbResponse.serial);
					x = AdbResponse.toHexLength(x.length()) + x;
					r = new ForwardResult(adbResponse, ResultCode.OK, x.getBytes());
				} else if (data.contains("host-serial:")) {
					String[] parts = data.split(":");
					if (parts.length < 2) {
						r = new ForwardResult(adbResponse, ResultCode.FAIL, AdbResponse.failEmpty);
					} else {
						// The serial named in the request follows the prefix; a network serial holds a colon too.
						r = data.substring(data.indexOf("host-serial:") + 12).startsWith(adbResponse.serial + ":")
								? new ForwardResult(adbResponse, ResultCode.OK, bytes)
								: new ForwardResult(adbResponse, ResultCode.FAIL, AdbResponse.okayUnknown);
					}
				} else if (data.contains("host-usb:")) {
					// Everything after the first colon becomes the command. With serial "abc",
					// "host-usb:get-state" turns into "host-serial:abc:get-state", 25 characters,
					// sent with prefix "0019".
					String[] parts = data.split(":", 2);
					if (parts.length < 2) {
						r = new ForwardResult(adbResponse, ResultCode.FAIL, AdbResponse.failEmpty);
					} else if (adbResponse.local) {
						r = new ForwardResult(adbResponse, ResultCode.FAIL, AdbResponse.okayUnknown);
					} else {
						String x = String.format("host-serial:%s:%s", adbResponse.serial, parts[1].trim());
						x = AdbResponse.toHexLength(x.length()) + x;
						r = new ForwardResult(adbResponse, ResultCode.OK, x.getBytes());
					}
				} else if (data.contains("host-local:")) {
					String[] parts = data.split(":", 2);
					if (parts.length < 2) {
						r = new ForwardResult(adbResponse, ResultCode.FAIL, AdbResponse.failEmpty);
					} else if (!adbResponse.local) {
						r = new ForwardResult(adbResponse, ResultCode.FAIL, AdbResponse.okayUnknown);
					} else {
						String x = String.format("host-serial:%s:%s", adbResponse.serial, parts[1].trim());
						x = AdbResponse.toHexLength(x.length()) + x;
						r = new ForwardResult(adbResponse, ResultCode.OK, x.getBytes());
					}
				} else if (data.contains("host:")) {
					String[] parts = data.split(":", 2);
					if (parts.length < 2) {
						r = new ForwardResult(adbResponse, ResultCode.FAIL, AdbResponse.failEmpty);
					} else {
						String x = String.format("host-serial:%s:%s", adbResponse.serial, parts[1].trim());
						x = AdbResponse.toHexLength(x.length()) + x;
						r = new ForwardResult(adbResponse, ResultCode.OK, x.getBytes());
					}
				} else {
					// Unrecognized messages go to the remote side unchanged.
					r = new ForwardResult(adbResponse, ResultCode.OK, bytes);
				}
				// Once a transport request goes on, the rest of the connection is the device's stream.
				transportSet = r.code == ResultCode.OK && data.contains("host:transport");
			}

			// FAIL results are answered on the local channel, OK results are passed on to the remote side
			ChannelBuffer buff = ChannelBuffers.copiedBuffer(r.data);
			if (r.code == ResultCode.FAIL) {
				Channel local;
				// FAIL replies go to the channel registered under channelId in channelOpen.
				local = this.channelGroup.find(this.channelId);
				local.write(buff);
				if (!local.isWritable()) {
					e.getChannel().setReadable(false);
				}
			} else if (r.code == ResultCode.OK) {
				remoteChannel.write(buff);
				
				if (!remoteChannel.isWritable()) {
					e.getChannel().setReadable(false);
				}
			}
		}
	}

	/**
	 * Once the local channel can take writes again, reads resume on the remote channel. The null
	 * check covers events that arrive before channelOpen assigned it.
	 */
	@Override
	public void channelInterestChanged(ChannelHandlerContext ctx,
			ChannelStateEvent e) {
		synchronized (lock) {
			if (e.getChannel().isWritable()) {
				if (remoteChannel != null) {
					remoteChannel.setReadable(true);
				}
			}
		}
	}

	/**
	 * Closing the local side closes the paired remote connection too.
	 */
	@Override
	public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
		if (remoteChannel != null) {
			closeChannel(remoteChannel);
		}
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
		_log.error("Exception caught : ", e.getCause());
		closeChannel(e.getChannel());
	}

	/**
	 * Writes an empty buffer and closes when that write completes, so writes already queued go out
	 * first. A channel that is not connected is left alone.
	 */
	static void closeChannel(Channel ch) {
		if (ch.isConnected()) {
			ch.write(ChannelBuffers.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
		}
	}
}
