package com.torlelin.image.agent.wp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.torlelin.cloudagent.api.wp.WPDevicesService;
import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.DeviceType;
import com.sun.net.httpserver.HttpServer;

import java.awt.Dimension;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.remoting.httpinvoker.SimpleHttpInvokerServiceExporter;

/**
 * A Windows Phone device served by a device host agent: the commands reach the agent's
 * WPDevicesService, which the test serves on a loopback port of its own.
 */
@SuppressWarnings("deprecation")
public class WindowsPhoneCommandTest {

	private final List<String> sent = Collections.synchronizedList(new ArrayList<String>());
	private volatile String reply = "{\"statusCode\":0}";
	private volatile String connectivity = "no instrumented application";
	private volatile String screenDump = null;
	private HttpServer agent;
	private WindowsPhoneDevice device;

	@Before
	public void startAgent() throws Exception {
		SimpleHttpInvokerServiceExporter exporter = new SimpleHttpInvokerServiceExporter();
		exporter.setServiceInterface(WPDevicesService.class);
		exporter.setService(new WPDevicesService() {
			public String runCommandOnDevice(String host, String path, String requestData, int port) {
				if (path.equals("/checkConnectivity"))
					return connectivity;
				if (path.equals("/vu") && screenDump != null)
					return screenDump;
				sent.add(path + " " + port + " " + requestData);
				return path.equals("/json/cpuUsageGetData") ? "{\"Samples\":[{\"CpuKernel\":\"12.5\",\"CpuUser\":\"3.0\"}]}" : reply;
			}

			public String runWP8Command(int timeoutInSeconds, String[] command) {
				throw new UnsupportedOperationException(Arrays.toString(command));
			}

			public String getDeviceLog(int timeoutInSeconds, String[] command) {
				throw new UnsupportedOperationException(Arrays.toString(command));
			}

			public void runCodedUITest(String host, String deviceName, boolean emulator) {
			}
		});
		exporter.afterPropertiesSet();
		agent = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		agent.createContext("/remoting/WPDevicesService", exporter);
		agent.start();

		DeviceInfoImpl info = new DeviceInfoImpl("agent-test", "wp-1", DeviceType.WP8);
		info.setHost("127.0.0.1");
		info.setAgentHost("127.0.0.1:" + agent.getAddress().getPort());
		info.setRemote(true);
		device = new WindowsPhoneDevice(info);
	}

	@After
	public void stopAgent() {
		agent.stop(0);
	}

	@Test
	public void typedTextPressesSpecialKeysThenTypesTheRest() {
		device.flickElement("{HOME}Hi{enter}", null, 0, false, 0, 0);
		assertEquals(Arrays.asList("/json/buttons.start 31213 {}",
				"/json/keyboard.string 31213 {\"keys\":\"Hi\\n\"}"), sent);
	}

	@Test
	public void tapIsRotatedWhileLandscapeAndNotAfterPortraitLock() {
		device.orientation = new PortraitScreenTransform(new Dimension(480, 800));
		device.clickElement(null, 100, 300, -1, -1, false, 0);
		device.flickElement("{Portrait}", null, 0, false, 0, 0);
		device.clickElement(null, 100, 300, -1, -1, false, 0);
		assertEquals(Arrays.asList("/json/gesture.tap 31213 {\"screenCoordinates\":{\"x\":300,\"y\":700}}",
				"/json/lockOrientation 31343 {\"supportedOrientations\":\"Portrait\"}",
				"/json/gesture.tap 31213 {\"screenCoordinates\":{\"x\":100,\"y\":300}}"), sent);
	}

	@Test
	public void cpuReadOnIdleMonitorStartsAndStopsATemporaryOne() {
		connectivity = "{}";
		assertEquals("15.5", device.getAppVersion("cpu"));
		assertEquals(Arrays.asList("/json/cpuUsageBegin 31343 {\"samplesFrequency\":\"1\",\"samplesCount\":\"1\"}",
				"/json/cpuUsageGetData 31343 {}", "/json/cpuUsageEnd 31343 {}"), sent);
	}

	@Test
	public void refusedOrientationLockFailsTheCommand() {
		reply = "{\"StatusCode\":3,\"StatusDescription\":\"locked\"}";
		try {
			device.flickElement("{Landscape}", null, 0, false, 0, 0);
			fail("a refused lock must fail");
		} catch (RuntimeException e) {
			assertEquals("locked", e.getCause().getMessage());
		}
	}

	@Test
	public void elementsWithoutLocatorListTheWholeScreen() {
		screenDump = "<Window Name=\"Main\" BoundingRectangle=\"[0;0;480;800]\">"
				+ "<Button Name=\"OK\" BoundingRectangle=\"[10;20;100;40]\"/></Window>";
		assertEquals(2, device.getWebElements(null, null).size());
	}

	@Test
	public void baseClassLocatorFindsTheButton() {
		screenDump = "<Window Name=\"Main\" BoundingRectangle=\"[0;0;480;800]\">"
				+ "<Button Name=\"OK\" BoundingRectangle=\"[10;20;100;40]\"/></Window>";
		assertEquals(1, device.getWebElements(null, "baseClass=Button").size());
	}
}
