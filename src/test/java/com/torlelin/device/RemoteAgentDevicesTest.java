package com.torlelin.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.remoting.RemoteAccessException;
import org.springframework.remoting.httpinvoker.SimpleHttpInvokerServiceExporter;

import com.sun.net.httpserver.HttpServer;
import com.torlelin.cloudagent.api.AgentManagementService;
import com.torlelin.cloudagent.api.AndroidDevicesService;
import com.torlelin.cloudserver.api.CloudServerUserInfo;
import com.torlelin.device.android.AndroidDevice;
import com.torlelin.device.android.adbUtils.ADBCommand;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.cloudagent.AgentDeviceRecord;
import com.torlelin.image.agent.cloudagent.CloudAgentClient;
import com.torlelin.image.agent.cloudserver.CloudServerService;
import com.torlelin.image.agent.cloudserver.cache.CloudCacheHolder;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;

/** Android devices of a device host agent, reached through a loopback agent as the bridge manager joins them. */
public class RemoteAgentDevicesTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static String tmpDir;
	private static final List<String> calls = Collections.synchronizedList(new ArrayList<>());
	private static final List<String> events = Collections.synchronizedList(new ArrayList<>());
	private static HttpServer agent;
	private static final RemoteAgentManager agents = RemoteAgentManager.getInstance();

	@BeforeClass
	public static void startAgent() throws Exception {
		tmpDir = System.getProperty("java.io.tmpdir");
		System.setProperty("java.io.tmpdir", tmp.getRoot().getPath());
		ImageStudioConfiguration.initWithProgramName("agent-test");
		agent = startAgent("/agent-1", "11.8.2");
		export(agent, "/agent-2", AgentManagementService.class, "11.7.0");
		// the agent's file upload and download
		agent.createContext("/agent-1/remoting/", exchange -> {
			byte[] body = (exchange.getRequestURI().getPath().endsWith("uploadFile")
					? "stored-" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
					: "pulled " + exchange.getRequestURI().getQuery()).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		agents.addListener((AgentEventListener) Proxy.newProxyInstance(AgentEventListener.class.getClassLoader(),
				new Class<?>[] { AgentEventListener.class }, (proxy, method, args) -> events.add(method.getName() + " "
						+ args[0] + (args.length > 1 ? " " + (args[1] != null) : ""))));
	}

	@AfterClass
	public static void stop() {
		agent.stop(0);
		System.setProperty("java.io.tmpdir", tmpDir);
	}

	private static HttpServer startAgent(String path, String version) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		export(server, path, AgentManagementService.class, version);
		export(server, path, AndroidDevicesService.class, version);
		server.start();
		return server;
	}

	/** Serves the agent's service at path/remoting/<service>, noting each call it gets. */
	private static void export(HttpServer server, String path, Class<?> service, String version) {
		Object answers = Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[] { service }, (proxy, m, args) -> {
			calls.add(m.getName() + " " + Arrays.deepToString(args));
			switch (m.getName()) {
			case "getVersion": return version;
			case "getAllAndroidDevices": return new String[] { "ph1", "ph2" };
			case "isAdbConnected": return true;
			case "isOnline": return "ph1".equals(args[0]);
			case "executeShellCommand": return "out of " + args[1];
			case "pullFilePathToDHM": return "f1.bin";
			case "runAdbCommandTool": case "runAdbShell": case "clientRunAdbCommand": return "ran";
			default: return null;
			}
		});
		SimpleHttpInvokerServiceExporter exporter = new SimpleHttpInvokerServiceExporter();
		exporter.setServiceInterface(service);
		exporter.setService(answers);
		exporter.afterPropertiesSet();
		server.createContext(path + "/remoting/" + service.getSimpleName(), exporter);
	}

	private static String address(HttpServer server, String path) {
		return server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
	}

	@Test
	public void agentDevicesAreListedRunCommandsAndAreReleased() throws Exception {
		String address = address(agent, "/agent-1");
		agents.addAgent(address, false);
		CloudAgentClient client = agents.findAgent(address);
		assertEquals("11.8.2", client.getAgentVersion());
		assertTrue(events.contains("onAgentReady " + address + " true"));

		// as AdbBridgeManager.getBridge makes the bridge of an agent address
		RemoteDeviceBridge bridge = new RemoteDeviceBridge(client.getRemoteHost(), client.getRemotePort(),
				client.getExtraInfo(), client.isSecured());
		assertTrue(bridge.isConnected());
		AndroidDevice[] devices = bridge.getDevices();
		assertArrayEquals(new String[] { "ph1", "ph2" },
				Arrays.stream(devices).map(AndroidDevice::getSerialNumber).toArray());
		assertEquals(address, devices[1].getAgentHost());

		AndroidDevice phone = bridge.getDeviceBySerial("ph1");
		assertEquals("out of getprop", phone.executeShell("getprop", 5000));
		AgentShellRunner shell = new AgentShellRunner("ph1", address, phone);
		assertEquals("ran", shell.adbShell(1000, ADBCommand.Shell.PS));
		assertTrue(calls.contains("runAdbCommandTool [1000, ph1, PS, []]"));
		// a pushed file goes up to the agent first; a pulled one comes down from it
		File apk = tmp.newFile("app.apk");
		Files.write(apk.toPath(), "apk".getBytes(StandardCharsets.UTF_8));
		assertEquals("", shell.adbShell(10000, "push", apk.getPath(), "/sdcard"));
		assertTrue(calls.contains("pushFile [ph1, stored-apk, /sdcard/app.apk]"));
		File local = new File(tmp.getRoot(), "pulled.txt");
		assertEquals("", shell.adbShell(10000, ADBCommand.PULL, "/sdcard/a.txt", local.getPath()));
		assertEquals("pulled fileName=f1.bin", new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8));
		// a pull that cannot be stored fails instead of passing as done
		assertThrows(InternalException.class, () -> shell.adbShell(10000, ADBCommand.PULL, "/sdcard/a.txt",
				new File(tmp.getRoot(), "none/a.txt").getPath()));

		DeviceInfoImpl info = new DeviceInfoImpl("ph1", "ANDROID");
		info.setAgentHost(address);
		agents.releaseSession(new AgentDeviceRecord(info, null));
		assertTrue(calls.contains("removeDeviceOwnership [ph1]"));
		assertTrue(events.contains("onSessionEnded " + info));
	}

	@Test
	public void adbArgumentsNameTheDeviceAndUserAsTheAgentVersionTakesThem() throws Exception {
		CloudServerUserInfo user = new CloudServerUserInfo();
		Field role = CloudServerUserInfo.class.getDeclaredField("role");
		role.setAccessible(true);
		role.set(user, "User");
		// the cloud server the user signed in to
		CloudCacheHolder.CACHE.activate((CloudServerService) Proxy.newProxyInstance(CloudServerService.class.getClassLoader(),
				new Class<?>[] { CloudServerService.class }, (proxy, m, args) -> m.getName().equals("isConnectedToCloudServer") ? true : user));
		CloudCacheHolder.CACHE.pollUserInfo();

		String address = address(agent, "/agent-1");
		agents.addAgent(address, false);
		assertEquals("ran", new AgentShellRunner("ph1", address, null).adbShell(1000, "shell", "ls"));
		assertTrue(calls.contains("clientRunAdbCommand [1000, false, [-s, ph1, shell, ls]]"));

		address = address(agent, "/agent-2");
		agents.addAgent(address, false);
		AgentShellRunner shell = new AgentShellRunner("ph1", address, null);
		assertEquals("ran", shell.adbShell(1000, ADBCommand.Shell.PS));
		assertTrue(calls.contains("runAdbShell [1000, [-s, ph1, shell, ps]]"));
		assertEquals("ran", shell.adbShell(1000, "shell", "ls"));
		assertTrue(calls.contains("runAdbShell [1000, [experiUser, -s, ph1, shell, ls]]"));
	}

	@Test
	public void pushOrPullThatFailsIsNotPassedAsDone() throws Exception {
		HttpServer host = startAgent("", "11.8.0");
		try {
			String address = address(host, "");
			AgentRegistry.getInstance().refreshAgent(address, false);
			RemoteAgentRegistry.getInstance().ensureAgent(address, false);
			// a device that the file cannot reach
			AndroidDevice phone = (AndroidDevice) Proxy.newProxyInstance(AndroidDevice.class.getClassLoader(),
					new Class<?>[] { AndroidDevice.class }, (proxy, m, args) -> { throw new IllegalStateException("device gone"); });
			assertThrows(InternalException.class, () -> new AdbShellRunner("ph1", address, phone).run("push", "a.apk", "/sdcard"));
			assertThrows(InternalException.class, () -> new AdbShellExecutor("ph1", address, phone).run("pull", "/sdcard/a.txt", "a.txt"));
		} finally {
			host.stop(0);
		}
	}

	@Test
	public void agentThatWentAwayFailsItsCallsAndIsNotAddedAgain() throws Exception {
		HttpServer leaving = startAgent("", "11.8.0");
		String address = address(leaving, "");
		agents.addAgent(address, false);
		CloudAgentClient client = agents.findAgent(address);
		RemoteDeviceBridge bridge = new RemoteDeviceBridge(client.getRemoteHost(), client.getRemotePort(),
				client.getExtraInfo(), client.isSecured());
		assertThrows(InternalException.class, () -> bridge.getDeviceBySerial("ph2"));
		leaving.stop(0);

		assertFalse(client.refreshConnection());
		assertThrows(RemoteAccessException.class, bridge::getDevices);
		// connecting again finds no agent: lookups give null, listeners are told so, and commands fail
		agents.createAgent(address, false);
		agents.addAgent(address, false);
		assertNull(agents.findAgent(address));
		assertTrue(events.contains("onAgentReady " + address + " false"));
		assertEquals("No open connection to ph1", assertThrows(InternalException.class,
				() -> new AgentShellRunner("ph1", address, null).adbShell(1000, ADBCommand.Shell.PS)).getMessage());
		// and so does a socket to a port of the device
		assertThrows(ConnectException.class, () -> new AgentPortForwarder(null, "ph1", address, false)
				.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), 1), 1000));
	}
}
