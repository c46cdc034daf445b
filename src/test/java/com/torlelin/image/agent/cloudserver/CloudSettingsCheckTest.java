package com.torlelin.image.agent.cloudserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.remoting.httpinvoker.SimpleHttpInvokerServiceExporter;

import com.sun.net.httpserver.HttpServer;
import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.cloudserver.api.CloudServerFacade;
import com.torlelin.cloudserver.api.CloudServerUserInfo;
import com.torlelin.device.adb.DeviceManager;
import com.torlelin.imagestudio.ConnectionSettings;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;

/** A wrong password in the settings check of another server leaves the configured server connected. */
public class CloudSettingsCheckTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static String tmpDir;
	private static HttpServer server;
	private static String hostPort;
	private static final List<List<Object>> calls = new CopyOnWriteArrayList<List<Object>>();

	@BeforeClass
	public static void startCloudServerOnLoopback() throws Exception {
		tmpDir = System.getProperty("java.io.tmpdir");
		System.setProperty("java.io.tmpdir", tmp.getRoot().getPath());
		ImageStudioConfiguration.initWithProgramName("agent-test");

		CloudServerUserInfo user = new CloudServerUserInfo();
		for (Object[] field : new Object[][] { { "username", "ann" }, { "role", "User" }, { "numberOfProjects", 1 } }) {
			Field f = CloudServerUserInfo.class.getDeclaredField((String) field[0]);
			f.setAccessible(true);
			f.set(user, field[1]);
		}
		CloudServerDeviceInfo device = new CloudServerDeviceInfo();
		device.setDeviceId("ph1");
		CloudServerFacade facade = (CloudServerFacade) Proxy.newProxyInstance(CloudServerFacade.class.getClassLoader(),
				new Class<?>[] { CloudServerFacade.class },
				(proxy, method, args) -> {
					if (method.getName().equals("initiateCallToDevice")) {
						calls.add(Arrays.asList(args));
					}
					return method.getName().equals("getVersion") ? "10.0"
							: method.getName().equals("getCurrentUser") ? user
							: method.getName().equals("getDevices") ? Arrays.asList(device) : null;
				});
		SimpleHttpInvokerServiceExporter exporter = new SimpleHttpInvokerServiceExporter();
		exporter.setServiceInterface(CloudServerFacade.class);
		exporter.setService(facade);
		exporter.afterPropertiesSet();
		// only ann's password is let in
		String ann = "Basic " + Base64.getEncoder().encodeToString("ann:secret".getBytes(StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/remoting/CloudServerFacade", exchange -> {
			if (ann.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				exporter.handle(exchange);
			} else {
				exchange.sendResponseHeaders(401, -1);
				exchange.close();
			}
		});
		server.start();
		hostPort = server.getAddress().getHostString() + ":" + server.getAddress().getPort();
		new CloudServerSettingsStore().setConfiguration(new ConnectionSettings("http://ann:secret@" + hostPort + "?project=7"));
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
		System.setProperty("java.io.tmpdir", tmpDir);
	}

	@Test
	public void refusedCheckOfOtherSettingsLeavesConfiguredServerConnected() {
		CloudServerController controller = CloudServerController.CONTROLLER;
		assertEquals(CloudServerConnectionStatus.CONNECTED, controller.getCloudServerConnectivityInfo().getStatus());

		CloudServerConnectivityInfo other = CloudServerClient.getInstance().forSettings(new ConnectionSettings("http://bob:wrong@" + hostPort));
		assertEquals(CloudServerConnectionStatus.DISCONNECTED, other.getStatus());
		assertEquals(CloudServerConnectionError.BAD_CREDENTIALS, other.getError());

		assertTrue(controller.isConnectedToCloudServer());
		assertEquals(CloudServerConnectionStatus.CONNECTED, controller.getCloudServerConnectivityInfo().getStatus());
		// the agent lists the configured server's devices alone, with its own credentials
		assertEquals(1, DeviceManager.getInstance().getCloudServerDeviceInfos().size());
	}

	/** An incoming call asked for with a delay of 30 seconds is asked of the server with that delay. */
	@Test
	public void anIncomingCallKeepsItsDelay() {
		CloudServerController.CONTROLLER.receiveIncomingCallForDevice("ph1", "5550100", 30);

		assertEquals(Arrays.asList(Arrays.<Object> asList("ph1", "5550100", "http://nowhere.in.particular/", 30)), calls);
	}
}
