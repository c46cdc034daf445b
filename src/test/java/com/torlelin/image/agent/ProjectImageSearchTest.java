package com.torlelin.image.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.torlelin.Headless;
import com.torlelin.config.AgentFlags;
import com.torlelin.device.AbstractDevice;
import com.torlelin.device.DeviceBootstrap;
import com.torlelin.device.FakeAdbHost;
import com.torlelin.licenseutil.LicenseManager;

/**
 * Image search through the agent, started with -port from just behind the licence check: the
 * client names its project folder, then clicks an image element of one of its zones on the screen
 * of a phone that a fake adb host and automator app play.
 */
public class ProjectImageSearchTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static int port;

	private static Map<?, ?> call(String method, Object... params) throws Exception {
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		config.setServerURL(new URL("http", InetAddress.getLoopbackAddress().getHostAddress(), port, "/"));
		XmlRpcClient client = new XmlRpcClient();
		client.setConfig(config);
		Object[] withId = new Object[params.length + 1];
		withId[0] = "clientID:image-test";
		System.arraycopy(params, 0, withId, 1, params.length);
		return (Map<?, ?>) client.execute(method, withId);
	}

	@Test(timeout = 120000)
	public void clickFindsTheProjectsImageOnTheScreen() throws Exception {
		System.setProperty("java.io.tmpdir", tmp.getRoot().getPath());
		// the client's project: a zone file naming two images and the images beside it
		File project = tmp.newFolder("project");
		BufferedImage cart = noise(40, 30, 1), checkout = noise(40, 30, 2);
		ImageIO.write(cart, "png", new File(project, "cart.png"));
		ImageIO.write(checkout, "png", new File(project, "checkout.png"));
		Files.write(new File(project, "shop.xml").toPath(), ("<domain name='shop'>"
				+ "<obj version='1' text='cart'><images enable='true'><image file='cart.png' scanner='Strict'/></images></obj>"
				+ "<obj version='1' text='checkout'><images enable='true'><image file='checkout.png' scanner='Strict'/></images></obj>"
				+ "</domain>").getBytes(StandardCharsets.UTF_8));
		// the phone's screen shows the cart twice and no checkout
		BufferedImage screen = new BufferedImage(1080, 1920, BufferedImage.TYPE_INT_RGB);
		screen.getGraphics().drawImage(cart, 200, 300, null);
		screen.getGraphics().drawImage(cart, 600, 1200, null);
		FakeAdbHost phones = new FakeAdbHost(tmp.newFolder("agent"));
		phones.setFrame(screen);
		phones.add("shop-1");

		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		String[] args = { "-port=" + port, "-app", "default.android.screenshooter=uiautomator" };
		AgentFlags.headless = true;
		Headless.parseArgs(args);
		Headless.applyAppArgs(args);
		LicenseManager.getInstance().validate(false);
		DeviceBootstrap.init();
		ControllerManager.getInstance().init();

		// the session's device, as setDevice sets it once the device's licence check passes (here
		// it refuses), with the device as the zone searcher's screen; no wait for elements
		call("agent.setDefaultTimeout", 0);
		Controller session = AgentManager.clientsById.get("localPort:" + port).controller;
		AbstractDevice device = phones.device("shop-1");
		session.setDeviceName(device.getFullName());
		session.setDeviceInfo(device.getDeviceInfo());
		session.getZoneController().setScreenProvider(device);

		Map<?, ?> before = call("agent.click", "shop", "cart", 0, 1);
		assertEquals("Element cart in zone shop was not found", before.get("errorMessage"));

		// the answer carries its own log line, not the failed click's
		Map<?, ?> set = call("agent.setProjectBaseDirectory", project.getPath());
		assertEquals(true, set.get("status"));
		assertEquals("Set project base directory: " + project.getPath(), set.get("logLine"));
		assertNull(set.get("errorMessage"));
		assertSame(device, session.getZoneController().getScreenProvider());

		assertEquals(true, call("agent.click", "shop", "cart", 0, 1).get("status"));
		phones.expect("shop-1", "performClick [\"220\",\"315\",\"1\",\"1\",\"0.5\"]");
		assertEquals(true, call("agent.click", "shop", "cart", 1, 1).get("status"));
		phones.expect("shop-1", "performClick [\"620\",\"1215\",\"1\",\"1\",\"0.5\"]");

		Map<?, ?> missing = call("agent.click", "shop", "checkout", 0, 1);
		assertEquals("Element checkout in zone shop was not found", missing.get("errorMessage"));
		assertFalse(Boolean.TRUE.equals(missing.get("status")));
		// nor does a reporter set after it carry the miss
		Map<?, ?> reporter = call("agent.setReporter", "xml", tmp.newFolder("reports").getPath(), "shop");
		assertEquals(true, reporter.get("status"));
		assertNull(reporter.get("errorMessage"));
	}

	private static BufferedImage noise(int width, int height, long seed) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Random random = new Random(seed);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				image.setRGB(x, y, (20 + random.nextInt(200)) << 16 | (20 + random.nextInt(200)) << 8 | (20 + random.nextInt(200)));
			}
		}
		return image;
	}
}
