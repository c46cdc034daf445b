package com.torlelin.image.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.remoting.httpinvoker.SimpleHttpInvokerServiceExporter;

import com.sun.net.httpserver.HttpServer;
import com.torlelin.appsetup.AppConfig;
import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.cloudserver.api.CloudServerFacade;
import com.torlelin.cloudserver.api.CloudServerUserInfo;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.adb.DeviceManager;
import com.torlelin.image.agent.cloudserver.CloudServerController;
import com.torlelin.image.agent.cloudserver.CloudServerSettingsStore;
import com.torlelin.image.agent.cloudserver.cache.CloudCacheHolder;
import com.torlelin.imagestudio.ConnectionSettings;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;

/** A device that only the cloud server lists is reserved there when a query picks it, and given back on release. */
public class RemoteDeviceReservationTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static String tmpDir;
	private static HttpServer server;
	private static volatile Collection<CloudServerDeviceInfo> devices = Collections.emptyList();
	private static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

	@BeforeClass
	public static void startCloudServerOnLoopback() throws Exception {
		AppConfig.isEnabled = false;
		tmpDir = System.getProperty("java.io.tmpdir");
		System.setProperty("java.io.tmpdir", tmp.getRoot().getPath());
		ImageStudioConfiguration.initWithProgramName("agent-test");
		CloudServerUserInfo user = new CloudServerUserInfo();
		fill(user, "username", "ann");
		CloudServerFacade facade = (CloudServerFacade) Proxy.newProxyInstance(CloudServerFacade.class.getClassLoader(),
				new Class<?>[] { CloudServerFacade.class }, (proxy, method, args) -> {
					calls.add(method.getName() + (args == null ? "" : Arrays.asList(args).subList(0, Math.min(2, args.length))));
					return method.getName().equals("getDevices") ? devices
							: method.getName().equals("getCurrentUser") ? user
							: method.getName().equals("getCloudServerConfiguration") ? new HashMap<String, String>() : null;
				});
		SimpleHttpInvokerServiceExporter exporter = new SimpleHttpInvokerServiceExporter();
		exporter.setServiceInterface(CloudServerFacade.class);
		exporter.setService(facade);
		exporter.afterPropertiesSet();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/remoting/CloudServerFacade", exporter);
		server.start();
		new CloudServerSettingsStore().setConfiguration(
				new ConnectionSettings("http://ann:secret@" + server.getAddress().getHostString() + ":" + server.getAddress().getPort()));
		CloudCacheHolder.CACHE.activate(CloudServerController.CONTROLLER);
		CloudCacheHolder.CACHE.pollUserInfo();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
		System.setProperty("java.io.tmpdir", tmpDir);
	}

	private static void fill(Object o, String name, Object value) throws Exception {
		Field field = o.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(o, value);
	}

	/** A free emulator on an agent at another loopback address, as the cloud server reports it. */
	private static CloudServerDeviceInfo freeRemoteEmulator(String id) throws Exception {
		CloudServerDeviceInfo info = new CloudServerDeviceInfo();
		info.setDeviceId(id);
		Object[] fields = { "description", "Remote", "deviceType", "Android", "deviceCategory", "PHONE", "deviceStatus", "online",
				"osVersion", "12.0", "emulator", true, "agentHost", "127.0.0.2", "agentInternalHost", "127.0.0.2",
				"agentPort", "1", "agentInternalPort", "1" };
		for (int i = 0; i < fields.length; i += 2) {
			fill(info, (String) fields[i], fields[i + 1]);
		}
		return info;
	}

	@Test
	public void aRemoteDevicePickedByQueryIsReservedAddedAndReleased() throws Exception {
		devices = Arrays.asList(freeRemoteEmulator("rm1"));
		CloudCacheHolder.CACHE.pollCloudServerDevicesInfo(true);

		DeviceOperationResult result = DeviceLocker.getInstance().lockDevice("@serialnumber='RM1' and @emulator='true'", null, "clientID:agent-test:1");
		assertTrue(result.getErrorMessage(), result.isSuccess());
		assertTrue(result.isRemote());
		assertEquals("adb:Remote", result.getDeviceName());
		assertTrue(calls.contains("reserveDevice[rm1, ann]"));
		Device device = DeviceManager.getInstance().getDeviceBySerialNumber("rm1");
		assertEquals(DeviceStatus.Ready, device.getState());

		assertEquals("rm1", DeviceLocker.getInstance().releaseDevice("adb:Remote", true, true));
		assertTrue(calls.contains("releaseDevice[rm1, ann]"));
		assertNull(DeviceManager.getInstance().getDeviceBySerialNumber("rm1"));
	}
}
