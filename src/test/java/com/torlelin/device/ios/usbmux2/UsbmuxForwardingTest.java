package com.torlelin.device.ios.usbmux2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Arrays;

import org.junit.Test;

public class UsbmuxForwardingTest {

	@Test
	public void headerCarriesLengthAndTagLittleEndian() {
		Packet packet = new Packet("<?xml?>".getBytes());
		packet.addHeader(0x0102);
		byte[] data = packet.getData();
		assertEquals(16 + 7, data.length);
		assertArrayEquals(new byte[] { 23, 0, 0, 0 }, Arrays.copyOfRange(data, 0, 4));
		assertArrayEquals(Arrays.copyOfRange(MuxProtocol.USBMUXD.getHeader(), 4, 12), Arrays.copyOfRange(data, 4, 12));
		assertArrayEquals(new byte[] { 2, 1, 0, 0 }, Arrays.copyOfRange(data, 12, 16));
		assertEquals(16, packet.getHeader().length);
	}

	@Test(timeout = 10000)
	public void pumpCopiesUntilInputEndsThenClosesBothSockets() throws Exception {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		try (ServerSocket server = new ServerSocket(0, 2, loopback);
				Socket source = new Socket(loopback, server.getLocalPort());
				Socket pumpIn = server.accept();
				Socket sink = new Socket(loopback, server.getLocalPort());
				Socket pumpOut = server.accept()) {
			Thread pump = new Thread(new SocketPump(new AliveForwarder(), pumpIn, pumpOut));
			pump.start();
			source.getOutputStream().write("hello device".getBytes());
			source.shutdownOutput();

			ByteArrayOutputStream received = new ByteArrayOutputStream();
			InputStream in = sink.getInputStream();
			for (int b; (b = in.read()) >= 0;) {
				received.write(b);
			}
			pump.join();
			assertEquals("hello device", received.toString());
			assertTrue(pumpIn.isClosed());
			assertTrue(pumpOut.isClosed());
		}
	}

	private static class AliveForwarder implements Forwarder {
		public boolean isAlive() {
			return true;
		}

		public void connect(SocketAddress in, SocketAddress out, boolean localToRemote) {
		}

		public Packet wrap(Packet packet) {
			return packet;
		}

		public void close() {
		}
	}
}
