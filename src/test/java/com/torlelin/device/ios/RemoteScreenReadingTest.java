package com.torlelin.device.ios;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.remoting.support.RemoteInvocation;
import org.springframework.remoting.support.RemoteInvocationResult;

import com.sun.net.httpserver.HttpServer;
import com.torlelin.cloudagent.api.IosSlicedImage;
import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.ios.screenshot.ScreenshotControl;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;

/** Screens of an iOS device held by a device host agent, read as the injector's remote screenshot clients do. */
public class RemoteScreenReadingTest {

	private static final int YELLOW = Color.YELLOW.getRGB(), RED = Color.RED.getRGB(), BLUE = Color.BLUE.getRGB(),
			GREEN = Color.GREEN.getRGB();
	private final List<Object> calls = Collections.synchronizedList(new ArrayList<>());

	@BeforeClass
	public static void startAsTheProgramDoes() {
		ImageStudioConfiguration.initWithProgramName("agent-test");
	}

	private static byte[] png(int w, int rgb) throws Exception {
		BufferedImage image = new BufferedImage(w, 2, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, w, 2, Collections.nCopies(2 * w, rgb).stream().mapToInt(i -> i).toArray(), 0, w);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] both = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, both, a.length, b.length);
		return both;
	}

	/**
	 * Serves the frames from a loopback agent, one per poll (a null frame is an
	 * answer with no frame), then fails; returns the pixels (0,0) and (2,1) of every frame the
	 * client handed on before it ended the stream.
	 */
	private List<int[]> read(Function<DeviceInfoImpl, ScreenshotControl> client, Object... frames)
			throws Exception {
		LinkedList<Object> left = new LinkedList<>(Arrays.asList(frames));
		CountDownLatch listening = new CountDownLatch(1);
		HttpServer agent = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		agent.createContext("/remoting/", exchange -> {
			try (ObjectInputStream in = new ObjectInputStream(exchange.getRequestBody())) {
				RemoteInvocation invocation = (RemoteInvocation) in.readObject();
				calls.add(invocation.getMethodName());
				calls.addAll(Arrays.asList(invocation.getArguments()));
				listening.await(); // the injector sets its listener right after creating the client
			} catch (ClassNotFoundException | InterruptedException e) {
				throw new IllegalStateException(e);
			}
			boolean over = left.isEmpty();
			Object next = left.poll();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(body)) {
				out.writeObject(new RemoteInvocationResult(next));
			}
			exchange.getResponseHeaders().add("Content-Type", "application/x-java-serialized-object");
			exchange.sendResponseHeaders(over ? 500 : 200, over ? -1 : body.size());
			exchange.getResponseBody().write(over ? new byte[0] : body.toByteArray());
			exchange.close();
		});
		agent.start();
		List<int[]> seen = new ArrayList<>();
		CountDownLatch ended = new CountDownLatch(1);
		DeviceInfoImpl device = new DeviceInfoImpl("agent-test-ios", "IOS_APP");
		device.setAgentHost(InetAddress.getLoopbackAddress().getHostAddress() + ":" + agent.getAddress().getPort());
		ScreenshotControl reader = client.apply(device);
		try {
			reader.setTimeout(10);
			reader.setListener(image -> {
				if (image == null) {
					ended.countDown();
				} else {
					seen.add(new int[] { image.getRGB(0, 0), image.getRGB(2, 1) });
				}
			});
			listening.countDown();
			assertTrue("stream not ended when the agent failed", ended.await(20, TimeUnit.SECONDS));
			assertFalse(reader.isAlive());
		} finally {
			reader.close();
			agent.stop(0);
		}
		return seen;
	}

	private static String rect(int x, int uid, int offset, int length) {
		return "{\"x\":" + x + ",\"y\":0,\"rectangleUid\":" + uid + ",\"rectangleOffset\":" + offset
				+ ",\"rectangleLength\":" + length + "}";
	}

	@Test(timeout = 30000)
	public void cachingAgentFramesAreRebuiltFromNewAndCachedRectangles() throws Exception {
		byte[] red = png(2, RED), blue = png(2, BLUE), green = png(2, GREEN);
		List<int[]> seen = read(IosScreenReader::new, new IosSlicedImage("{\"resetInstraction\":{}}", png(4, YELLOW)),
				new IosSlicedImage("{\"w\":4,\"h\":2,\"instractions\":[" + rect(0, 1, 0, red.length) + ","
						+ rect(2, 2, red.length, blue.length) + "]}", concat(red, blue)),
				// uid 1 is not used here, so it moves from memory to the file cache
				new IosSlicedImage("{\"w\":4,\"h\":2,\"instractions\":[" + rect(0, 2, 0, 0) + ","
						+ rect(2, 3, 0, green.length) + "]}", green),
				new IosSlicedImage("{\"w\":4,\"h\":2,\"instractions\":[" + rect(0, 1, 0, 0) + "," + rect(2, 3, 0, 0)
						+ "],\"drop_uids\":[{\"UID\":2}]}", new byte[0]));
		assertEquals(4, seen.size());
		assertArrayEquals(new int[] { YELLOW, YELLOW }, seen.get(0));
		assertArrayEquals(new int[] { RED, BLUE }, seen.get(1));
		assertArrayEquals(new int[] { BLUE, GREEN }, seen.get(2));
		assertArrayEquals(new int[] { RED, GREEN }, seen.get(3));
		assertEquals(Arrays.asList("getOneSlicedImage", "agent-test-ios", 2), calls.subList(0, 3));
	}

	@Test(timeout = 30000)
	public void slicesPaintOverTheLastFullFrameAndNeedOneFirst() throws Exception {
		byte[] red = png(2, RED), green = png(2, GREEN);
		String slices = "{\"instractions\":[{\"x\":0,\"y\":0,\"offset_in_bytes\":0,\"size\":" + red.length
				+ "},{\"x\":2,\"y\":0,\"offset_in_bytes\":" + red.length + ",\"size\":" + green.length + "}]}";
		List<int[]> seen = read(ScreenClientImageReader::new,
				new IosSlicedImage("{\"resetInstraction\":{}}", png(4, YELLOW)),
				new IosSlicedImage(slices, concat(red, green)));
		assertEquals(2, seen.size());
		assertArrayEquals(new int[] { YELLOW, YELLOW }, seen.get(0));
		assertArrayEquals(new int[] { RED, GREEN }, seen.get(1));
		assertEquals(Arrays.asList("getOneSlicedImage", "agent-test-ios", 1), calls.subList(0, 3));

		calls.clear();
		// slices with no full frame before them cannot be drawn: the stream ends at once
		assertEquals(0, read(ScreenClientImageReader::new, new IosSlicedImage(slices, concat(red, green))).size());
	}

	@Test(timeout = 30000)
	public void aPollWithNoFrameKeepsTheStreamGoing() throws Exception {
		IosSlicedImage yellow = new IosSlicedImage("{\"resetInstraction\":{}}", png(4, YELLOW));
		IosSlicedImage red = new IosSlicedImage("{\"resetInstraction\":{}}", png(4, RED));
		List<int[]> seen = read(IosScreenReader::new, yellow, null, red);
		assertEquals(3, seen.size());
		assertArrayEquals(new int[] { YELLOW, YELLOW }, seen.get(1));
		assertArrayEquals(new int[] { RED, RED }, seen.get(2));

		calls.clear();
		assertEquals(3, read(ScreenClientImageReader::new, yellow, null, red).size());
	}

	@Test(timeout = 30000)
	public void aPngThatNoReaderKnowsIsSkippedAndPollingGoesOn() throws Exception {
		List<int[]> seen = read(PngImageReader::new, png(4, YELLOW), "no image".getBytes(), png(4, RED));
		assertEquals(2, seen.size());
		assertArrayEquals(new int[] { RED, RED }, seen.get(1));
		assertEquals(Arrays.asList("getDeviceScreenshotPng", "agent-test-ios"), calls.subList(0, 2));
	}
}
