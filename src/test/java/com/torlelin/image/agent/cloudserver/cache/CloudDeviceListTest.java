package com.torlelin.image.agent.cloudserver.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collection;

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
import com.torlelin.device.DeviceType;
import com.torlelin.image.agent.cloudagent.AgentDeviceRecord;
import com.torlelin.image.agent.cloudserver.CloudServerController;
import com.torlelin.image.agent.cloudserver.CloudServerSettingsStore;
import com.torlelin.imagestudio.ConnectionSettings;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;

public class CloudDeviceListTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static String tmpDir;
	private static HttpServer server;
	private static volatile Collection<CloudServerDeviceInfo> devices;
	private static volatile CloudServerUserInfo user;

	@BeforeClass
	public static void startCloudServerOnLoopback() throws Exception {
		tmpDir = System.getProperty("java.io.tmpdir");
		System.setProperty("java.io.tmpdir", tmp.getRoot().getPath());
		ImageStudioConfiguration.initWithProgramName("agent-test");

		// the cloud server's remoting endpoint, answering the devices and the user that the test sets
		CloudServerFacade facade = (CloudServerFacade) Proxy.newProxyInstance(CloudServerFacade.class.getClassLoader(),
				new Class<?>[] { CloudServerFacade.class },
				(proxy, method, args) -> method.getName().equals("getDevices") ? devices
						: method.getName().equals("getCurrentUser") ? user : null);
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
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
		System.setProperty("java.io.tmpdir", tmpDir);
	}

	// the server fills these fields; the classes have no setters for them
	private static void fill(Object o, String name, String value) throws Exception {
		Field field = o.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(o, value);
	}

	private static CloudServerDeviceInfo device(String id, String type, String status) throws Exception {
		CloudServerDeviceInfo info = new CloudServerDeviceInfo();
		info.setDeviceId(id);
		fill(info, "deviceType", type);
		fill(info, "deviceStatus", status);
		return info;
	}

	private static CloudServerDeviceInfo owned(String id, String owner) throws Exception {
		CloudServerDeviceInfo info = device(id, "Android", "online");
		info.setOwnerUsername(owner);
		return info;
	}

	@Test
	public void polledDevicesBecomeRemoteDevicesAndOfflineOnesAreDropped() throws Exception {
		devices = Arrays.asList(device("ph1", "Android", "online"), device("ip1", "iOS", "error"),
				device("gone", "Android", "offline"));
		CloudCacheHolder.CACHE.pollCloudServerDevicesInfo(true);

		AgentDeviceRecord phone = CloudCacheHolder.CACHE.getCloudServerRemoteDevice("ph1");
		assertEquals("ph1", phone.getDeviceId());
		assertEquals(DeviceType.ANDROID, phone.getDevice().getDeviceType());
		assertEquals(CloudServerController.CONTROLLER.getCloudServerAddress(), phone.getTag());
		assertEquals("unreserved online", phone.getDeviceStatus());
		assertEquals(DeviceType.IOS_APP, CloudCacheHolder.CACHE.getCloudServerRemoteDevice("ip1").getDevice().getDeviceType());
		assertNull(CloudCacheHolder.CACHE.getCloudServerDeviceInfo("gone"));
		assertEquals(2, CloudCacheHolder.CACHE.getCloudServerRemoteDevices().size());

		// a device the server reports twice leaves the last good list in place
		devices = Arrays.asList(device("ph1", "Android", "online"), device("ph1", "Android", "error"));
		CloudCacheHolder.CACHE.pollCloudServerDevicesInfo(true);
		assertEquals(2, CloudCacheHolder.CACHE.getCloudServerRemoteDevices().size());

		// a device that left the server leaves the cache
		devices = Arrays.asList(device("ip1", "iOS", "online"));
		CloudCacheHolder.CACHE.pollCloudServerDevicesInfo(true);
		assertNull(CloudCacheHolder.CACHE.getCloudServerRemoteDevice("ph1"));
		assertEquals("online", CloudCacheHolder.CACHE.getCloudServerDeviceInfo("ip1").getDeviceStatus());
	}

	@Test
	public void deviceOfCurrentUserLosingItsOwnerOnServerIsMarkedReleasedByAdmin() throws Exception {
		user = new CloudServerUserInfo();
		fill(user, "username", "ann");
		CloudCacheHolder.CACHE.pollUserInfo();

		devices = Arrays.asList(owned("mine", "ann"), owned("theirs", "bob"));
		CloudCacheHolder.CACHE.pollCloudServerDevicesInfo(true);
		devices = Arrays.asList(owned("mine", null), owned("theirs", null));
		CloudCacheHolder.CACHE.pollCloudServerDevicesInfo(true);
		assertTrue(CloudCacheHolder.CACHE.isDeviceReleasedByAdmin("mine"));
		assertFalse(CloudCacheHolder.CACHE.isDeviceReleasedByAdmin("theirs"));

		// owned again, the mark goes
		devices = Arrays.asList(owned("mine", "ann"));
		CloudCacheHolder.CACHE.pollCloudServerDevicesInfo(true);
		assertFalse(CloudCacheHolder.CACHE.isDeviceReleasedByAdmin("mine"));
	}
}
