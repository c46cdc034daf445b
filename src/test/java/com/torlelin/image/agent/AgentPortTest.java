package com.torlelin.image.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.torlelin.Headless;
import com.torlelin.device.DeviceBootstrap;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;
import com.torlelin.licenseutil.LicenseManager;

/**
 * The agent as the start opens it, from just behind the licence check (the steps Headless.startup
 * runs after it), driven over XML-RPC as a client does; a fake adb host lists one device.
 */
public class AgentPortTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static String tmpDir;
	private static ServerSocket adbHost;
	private static int port;

	@BeforeClass
	public static void startBehindTheLicenceCheck() throws Exception {
		tmpDir = System.getProperty("java.io.tmpdir");
		System.setProperty("java.io.tmpdir", tmp.getRoot().getPath());
		adbHost = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		System.setProperty("ANDROID_ADB_SERVER_PORT", String.valueOf(adbHost.getLocalPort()));
		Thread host = new Thread(() -> {
			try {
				while (true) {
					Socket client = adbHost.accept();
					new Thread(() -> answerAdb(client)).start();
				}
			} catch (IOException closed) {
			}
		});
		host.setDaemon(true);
		host.start();
		// the adb program, which the bridge asks its version and to start the server
		File adb = tmp.newFile("adb");
		Files.write(adb.toPath(), "#!/bin/sh\n[ \"$1\" = version ] && echo 'Android Debug Bridge version 1.0.41'\nexit 0\n".getBytes());
		adb.setExecutable(true);
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		ImageStudioConfiguration.initWithProgramName("agent-test");
		Headless.applyAppArgs(new String[] { "-app", "agent.port=" + port, "-app", "adb.path=" + adb.getPath() });
		LicenseManager.getInstance().validate(false);
		DeviceBootstrap.init();
		ControllerManager.getInstance().init();
	}

	@AfterClass
	public static void restore() throws IOException {
		System.setProperty("java.io.tmpdir", tmpDir);
		adbHost.close();
	}

	/** The adb host protocol: the device list for track-devices, a refusal for anything else. */
	private static void answerAdb(Socket client) {
		try (Socket s = client) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			byte[] length = new byte[4];
			in.readFully(length);
			byte[] request = new byte[Integer.parseInt(new String(length, StandardCharsets.US_ASCII), 16)];
			in.readFully(request);
			boolean track = new String(request, StandardCharsets.US_ASCII).equals("host:track-devices");
			String answer = track ? "agent-test-1\tdevice\n" : "unknown";
			out.write(((track ? "OKAY" : "FAIL") + String.format("%04x", answer.length()) + answer).getBytes(StandardCharsets.US_ASCII));
			out.flush();
			while (track && in.read() != -1) {
				// the list stays open until the bridge closes it
			}
		} catch (IOException ended) {
		}
	}

	private static Map<?, ?> call(String method, Object... params) throws Exception {
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		config.setServerURL(new URL("http", InetAddress.getLoopbackAddress().getHostAddress(), port, "/"));
		XmlRpcClient client = new XmlRpcClient();
		client.setConfig(config);
		Object[] withId = new Object[params.length + 1];
		withId[0] = "clientID:agent-test";
		System.arraycopy(params, 0, withId, 1, params.length);
		return (Map<?, ?>) client.execute(method, withId);
	}

	/** The agent listens on its port and answers the ping, its devices and its free port. */
	@Test(timeout = 60000)
	public void agentAnswersPingDevicesAndItsPort() throws Exception {
		Map<?, ?> ping = call("agent.pingServer");
		assertEquals(true, ping.get("status"));
		assertNotEquals("unknown", ping.get("text"));

		String devices = "";
		for (int i = 0; i < 20 && !devices.contains("serialnumber=\"agent-test-1\""); i++, Thread.sleep(500)) {
			devices = (String) call("agent.getDevicesInformation").get("text");
		}
		assertTrue(devices, devices.contains("serialnumber=\"agent-test-1\""));

		assertEquals(String.valueOf(port), call("agent.getAvailableAgentPort").get("text"));
		assertEquals(String.valueOf(port), call("agent.getAvilableAgentPort").get("text"));
	}

	/** A device the agent does not know is refused with a plain message. */
	@Test(timeout = 60000)
	public void unknownDeviceIsRefusedPlainly() throws Exception {
		Map<?, ?> reply = call("agent.setDevice", "adb:agent-test-none");
		assertEquals(false, reply.get("status"));
		assertTrue(String.valueOf(reply.get("errorMessage")), String.valueOf(reply.get("errorMessage")).endsWith("Failed to identify device adb:agent-test-none"));
	}
}
