package com.torlelin.device.adbbridge;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.junit.Test;

/** The adb bridge of an emulator under debug, between an adb client and a fake adb host on loopback that answers OKAY to each message. */
public class ForwarderHandlerTest {

	/** What the adb host gets for each of the client's messages, sent through the bridge one after the other. */
	private static List<String> relay(String serial, String... messages) throws Exception {
		try (ServerSocket host = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			ServerBootstrap bridge = new ServerBootstrap(new NioServerSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
			bridge.setPipelineFactory(new ForwarderPipelineFactory(new NioClientSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool()),
					"127.0.0.1", host.getLocalPort(), new AtomicLong(), new DefaultChannelGroup(), new AdbResponse(serial, true)));
			int port = ((InetSocketAddress) bridge.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0)).getLocalAddress()).getPort();
			List<String> got = new ArrayList<>();
			try (Socket client = new Socket(InetAddress.getLoopbackAddress(), port); Socket server = host.accept()) {
				InputStream in = server.getInputStream();
				for (String m : messages) {
					client.getOutputStream().write(m.getBytes());
					byte[] buf = new byte[1024];
					got.add(new String(buf, 0, in.read(buf)));
					server.getOutputStream().write("OKAY".getBytes());
					new DataInputStream(client.getInputStream()).readFully(new byte[4]);
				}
			} finally {
				bridge.releaseExternalResources();
			}
			return got;
		}
	}

	private static String request(String service) {
		return AdbResponse.toHexLength(service.length()) + service;
	}

	@Test(timeout = 20000)
	public void forwardRequestKeepsItsArguments() throws Exception {
		assertEquals(Arrays.asList(request("host-serial:emulator-5554:forward:tcp:1234;tcp:5678")), relay("emulator-5554", request("host:forward:tcp:1234;tcp:5678")));
	}

	@Test(timeout = 20000)
	public void dataAfterTheTransportPassesUnchanged() throws Exception {
		List<String> sent = Arrays.asList(request("host:transport:emulator-5554"), request("shell:"), "ping example-host:80\n");
		assertEquals(sent, relay("emulator-5554", sent.toArray(new String[0])));
	}

	@Test(timeout = 20000)
	public void aRequestForANetworkSerialGoesToItsDevice() throws Exception {
		String forward = request("host-serial:10.0.0.5:5555:forward:tcp:1234;tcp:5678");
		assertEquals(Arrays.asList(forward), relay("10.0.0.5:5555", forward));
	}
}
