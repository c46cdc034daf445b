package com.torlelin.image.agent.qtpaddin;

import static org.junit.Assert.assertEquals;

import java.awt.Rectangle;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Map;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.torlelin.Headless;
import com.torlelin.config.AgentFlags;
import com.torlelin.device.DeviceBootstrap;
import com.torlelin.device.FakeAdbHost;
import com.torlelin.image.agent.ControllerManager;
import com.torlelin.imagestudio.model.Project;
import com.torlelin.licenseutil.LicenseManager;
import com.torlelin.utils.Dialogs;

import imagestudio.model.AppSettings;

/** The add-in's test objects on a phone that the agent, started with -uft_addon from just behind the licence check, found on an adb host. */
public class AddinDeviceTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static Map<?, ?> call(int port, String method, Object... params) throws Exception {
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		config.setServerURL(new URL("http", InetAddress.getLoopbackAddress().getHostAddress(), port, "/"));
		XmlRpcClient client = new XmlRpcClient();
		client.setConfig(config);
		return (Map<?, ?>) client.execute(method, params);
	}

	/** The id of the add-in's test object of that type and known class on the phone. */
	private static Object find(int port, String type, String knownClass) throws Exception {
		return call(port, "qtpAgent.ITestable_FindObjectId", "<Element type=\"MDriver\"><Element type=\"MDevice\"><Property name=\"Serial Number\" value=\"addin-1\"/>"
				+ "<Element type=\"" + type + "\"><Property name=\"known_class\" value=\"" + knownClass + "\"/></Element></Element></Element>").get("id");
	}

	/**
	 * With the device's window open (as opening the device shows it), a Run clicks a native button
	 * found by its description, and Count, SetText, getText and Switch, with no device set in the
	 * session, act on the focused device.
	 */
	@Test(timeout = 120000)
	public void runAndCountOnTheFocusedDevice() throws Exception {
		System.setProperty("java.io.tmpdir", tmp.getRoot().getPath());
		FakeAdbHost phones = new FakeAdbHost(tmp.getRoot());
		phones.add("addin-1", "OK", new Rectangle(100, 300, 400, 100), "Cancel", new Rectangle(600, 300, 400, 100),
				"android.widget.EditText:user", new Rectangle(100, 500, 800, 100), "android.widget.Switch:", new Rectangle(100, 700, 200, 100),
				"android.widget.SeekBar:", new Rectangle(100, 900, 800, 100));
		int port;
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		String[] args = { "-uft_addon", "-app", "agent.port=" + port, "-app", "default.android.screenshooter=uiautomator" };
		AgentFlags.headless = true;
		Headless.parseArgs(args);
		Headless.applyAppArgs(args);
		LicenseManager.getInstance().validate(false);
		DeviceBootstrap.init();
		ControllerManager.getInstance().init();
		AppSettings.getInstance().setProject(Project.openProject(tmp.newFolder("project")));
		Dialogs.getInstance().openDeviceWindow(phones.device("addin-1"));

		Map<?, ?> found = call(port, "qtpAgent.ITestable_FindObjectId", "<Element type=\"MDriver\"><Element type=\"MDevice\"><Property name=\"Serial Number\" value=\"addin-1\"/>"
				+ "<Element type=\"MButton\"><Property name=\"text\" value=\"OK\"/></Element></Element></Element>");
		assertEquals(found.toString(), "true", found.get("status"));
		Map<?, ?> click = call(port, "qtpAgent.ITestable_Run", found.get("id"), "Click", new Object[0]);
		assertEquals(click.toString(), "true", click.get("status"));
		phones.expect("addin-1", "performClick [\"300\",\"350\",\"1\",\"1\",\"0.5\"]");
		Map<?, ?> count = call(port, "qtpAgent.ITestable_Run", found.get("id"), "Count", new Object[0]);
		assertEquals(count.toString(), 1, count.get("count"));

		// the class functions of a text field, a switch and a slider act on the same device; one the class lacks is not found
		Object field = find(port, "MTextField", "android.widget.EditText");
		Map<?, ?> set = call(port, "qtpAgent.ITestable_Run", field, "SetText", new Object[] { "bob" });
		assertEquals(set.toString(), true, set.get("status"));
		phones.expect("addin-1", "operate [\"SEND_TEXT\",\"android.widget.EditText\",\"100\",\"500\",\"800\",\"100\",\"626f62\"]");
		assertEquals("bob", call(port, "qtpAgent.ITestable_Run", field, "getText", new Object[0]).get("text"));
		assertEquals("InternalException: The command Slide was not found for MTextField", call(port, "qtpAgent.ITestable_Run", field, "Slide", new Object[] { 3 }).get("errorMessage"));
		Map<?, ?> on = call(port, "qtpAgent.ITestable_Run", find(port, "MSwitch", "android.widget.Switch"), "Switch", new Object[] { true });
		assertEquals(on.toString(), true, on.get("status"));
		phones.expect("addin-1", "performClick [\"200\",\"750\",\"1\",\"1\",\"0.5\"]");
		Map<?, ?> slide = call(port, "qtpAgent.ITestable_Run", find(port, "MSlider", "android.widget.SeekBar"), "Slide", new Object[] { 3 });
		assertEquals("InternalException: InternalException: Not implemented yet.", slide.get("errorMessage"));
	}
}
