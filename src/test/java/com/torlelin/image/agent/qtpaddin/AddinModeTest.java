package com.torlelin.image.agent.qtpaddin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

import com.google.gson.Gson;
import com.torlelin.Headless;
import com.torlelin.config.AgentFlags;
import com.torlelin.device.AutomatorNodeElement;
import com.torlelin.device.DeviceBootstrap;
import com.torlelin.device.dump.AndroidAutomatorNode;
import com.torlelin.dump.xml.DumpSerializer;
import com.torlelin.image.agent.ControllerManager;
import com.torlelin.licenseutil.LicenseManager;

/** Started with -uft_addon, from just behind the licence check: the agent runs in the add-in mode. */
public class AddinModeTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static String tmpDir;
	private static int port;

	@BeforeClass
	public static void startAsTheAddin() throws Exception {
		tmpDir = System.getProperty("java.io.tmpdir");
		System.setProperty("java.io.tmpdir", tmp.getRoot().getPath());
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		// no adb host and no adb program at the default path
		System.setProperty("ANDROID_ADB_SERVER_PORT", String.valueOf(port));
		AgentFlags.headless = true;
		Headless.parseArgs(new String[] { "-uft_addon" });
		Headless.applyAppArgs(new String[] { "-app", "agent.port=" + port });
		LicenseManager.getInstance().validate(false);
		DeviceBootstrap.init();
		ControllerManager.getInstance().init();
	}

	@AfterClass
	public static void restoreTmpDir() {
		System.setProperty("java.io.tmpdir", tmpDir);
	}

	private static Map<?, ?> call(String method, Object... params) throws Exception {
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		config.setServerURL(new URL("http", InetAddress.getLoopbackAddress().getHostAddress(), port, "/"));
		XmlRpcClient client = new XmlRpcClient();
		client.setConfig(config);
		return (Map<?, ?>) client.execute(method, params);
	}

	/** The add-in's controller serves the calls over the port; what it cannot do it says plainly. */
	@Test(timeout = 60000)
	public void addinControllerServesTheCalls() throws Exception {
		assertEquals(true, call("qtpAgent.pingServer").get("status"));

		String noAdb = String.valueOf(call("agent.lockDevice", "@serialnumber='agent-test-none'").get("errorMessage"));
		assertTrue(noAdb, noAdb.contains("adb was not found at ") && noAdb.contains("(set adb.path)"));
		noAdb = String.valueOf(call("agent.setDevice", "adb:agent-test-none").get("errorMessage"));
		assertTrue(noAdb, noAdb.contains("adb was not found at ") && noAdb.contains("(set adb.path)"));

		// after an agent command, the add-in's own commands are still served by its controller
		Map<?, ?> name = call("qtpAgent.ITestable_GetDisplayName", "no-such-id");
		assertEquals("false", name.get("status"));
		assertEquals("Unknown object id: no-such-id", name.get("errorMessage"));
	}

	/** A dump, built as the Android controller builds it, carries the add-in's property names. */
	@Test
	public void dumpsUseTheAddinPropertyNames() {
		String json = "{\"class\":\"android.widget.Button\",\"resource-id\":\"com.app:id/ok\",\"bounds\":\"[100,300][500,400]\",\"child\":[]}";
		AutomatorNodeElement button = new AutomatorNodeElement(null, new Gson().fromJson(json, AndroidAutomatorNode.class), json,
				new Rectangle(0, 0, 1080, 1920));
		Element element = DumpSerializer.toDocument(button, false, DocumentBuilderFactory.newInstance()).getDocumentElement();
		assertEquals("ok", element.getAttribute("identifier"));
		assertEquals("android.widget.Button", element.getAttribute("known_class"));
		assertEquals("100", element.getAttribute("dev_x"));
	}
}
