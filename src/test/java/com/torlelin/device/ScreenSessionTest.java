package com.torlelin.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.imageio.ImageIO;

import org.junit.Test;

/** The automator's screen socket, a loopback server here. */
public class ScreenSessionTest {
	private static final int RED = 0xff0000, BLUE = 0x0000ff;

	private static byte[] png(int width, int height, int rgb) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < width; x++)
			for (int y = 0; y < height; y++) image.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static void send(DataOutputStream out, String header, byte[] data) throws Exception {
		out.writeInt(header.length());
		out.writeBytes(header);
		out.write(data);
		out.flush();
	}

	@Test
	public void aTileOfTheNextFrameLeavesTheScreenAlreadyTakenAsItWas() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				Socket client = new Socket(server.getInetAddress(), server.getLocalPort());
				Socket device = server.accept()) {
			ScreenSession session = new ScreenSession(client, 0, new DeviceInfoImpl("agent-test", "serial-1", DeviceType.ANDROID), null, null);
			DataOutputStream out = new DataOutputStream(device.getOutputStream());
			byte[] whole = png(10, 20, RED), tile = png(4, 4, BLUE);
			send(out, "{\"reset\":true,\"index\":1,\"instractions\":[],\"resetInstraction\":{\"size\":" + whole.length + "}}", whole);
			BufferedImage first = session.getNextImage();
			send(out, "{\"index\":2,\"instractions\":[{\"x\":0,\"y\":0,\"size\":" + tile.length + "}]}", tile);
			BufferedImage second = session.getNextImage();
			session.stop();

			assertEquals(BLUE, second.getRGB(1, 1) & 0xffffff);
			assertEquals(RED, first.getRGB(1, 1) & 0xffffff);
		}
	}

	@Test
	public void whenTheDeviceEndsTheStreamTheSessionLetsGoOfItsSocket() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				Socket client = new Socket(server.getInetAddress(), server.getLocalPort());
				Socket device = server.accept()) {
			new ScreenSession(client, 0, new DeviceInfoImpl("agent-test", "serial-1", DeviceType.ANDROID), null, null);
			device.close();

			long end = System.currentTimeMillis() + 5000;
			while (!client.isClosed() && System.currentTimeMillis() < end) Thread.sleep(20);
			assertTrue("the ended stream is still read", client.isClosed());
		}
	}
}
