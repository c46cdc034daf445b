package com.torlelin.device;

import static org.junit.Assert.*;

import com.google.gson.Gson;
import com.torlelin.device.android.AndroidDevice;
import com.torlelin.device.android.PortForwarder;
import com.torlelin.device.android.ShellRunner;
import com.torlelin.device.android.adbUtils.ADBCommand;
import com.torlelin.device.dump.AndroidAutomatorNode;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.image.FoundElement;
import com.torlelin.image.agent.android.adb.screen.injector.DeviceInjector;
import com.torlelin.image.xpath.ElementLocator;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.*;
import java.lang.reflect.Proxy;
import java.net.*;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.*;

/** The on-device automator's dump of an Android screen becomes the element tree that XPath queries search. */
public class AutomatorDumpXPathTest {
	private static final String DUMP = "{\"index\":0,\"class\":\"android.widget.FrameLayout\",\"package\":\"com.app\",\"bounds\":\"[0,0][1080,1920]\",\"enabled\":true,\"visibleToUser\":true,\"child\":["
			+ "{\"index\":0,\"class\":\"android.widget.ListView\",\"resource-id\":\"com.app:id/list\",\"bounds\":\"[0,200][1080,3000]\",\"scrollable\":true,\"enabled\":true,\"visibleToUser\":true,\"child\":["
			+ "{\"index\":0,\"class\":\"android.widget.Button\",\"resource-id\":\"com.app:id/ok\",\"text\":\"OK\",\"bounds\":\"[100,300][500,400]\",\"clickable\":true,\"enabled\":true,\"visibleToUser\":true,\"child\":[]},"
			+ "{\"index\":1,\"class\":\"android.widget.TextView\",\"text\":\"Far\",\"bounds\":\"[100,2500][500,2600]\",\"enabled\":true,\"visibleToUser\":false,\"child\":[]}]}]}";

	private ServerSocket automator;
	private DeviceInjector injector;

	@Before
	public void connect() throws Exception {
		ImageStudioConfiguration.initWithProgramName("agent-test");
		automator = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			try {
				while (true) {
					Socket s = automator.accept();
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
					Writer out = new OutputStreamWriter(s.getOutputStream());
					for (String line; (line = in.readLine()) != null; ) {
						JSONObject command = new JSONObject(line);
						if (command.getString("response").equals("true")) {
							out.write(new JSONObject().put("status", true).put("result", command.getString("command").equals("newDump") ? DUMP : "true") + "\n");
							out.flush();
						}
					}
				}
			} catch (Exception ended) {
			}
		});
		t.setDaemon(true);
		t.start();
		boolean[] launched = {false};
		// the device: its ps lists the automator once the launch command has run
		ShellRunner shell = fake(ShellRunner.class, (name, args) -> {
			if (name.equals("startShellRunner")) {
				launched[0] = true;
				return null;
			}
			return args[1] == ADBCommand.Shell.PS && launched[0] ? "shell 4242 uiautomator" : "";
		});
		PortForwarder forwarder = fake(PortForwarder.class, (name, args) -> {
			try {
				return name.equals("openForward") ? automator.getLocalSocketAddress()
						: name.equals("connect") ? new Socket(InetAddress.getLoopbackAddress(), automator.getLocalPort()) : null;
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		});
		injector = new DeviceInjector(new DeviceInfoImpl("agent-test", "agent-test", "android"), true, false);
		injector.initAutomator(new StreamSettings(60, 2, 1, 5, 0), new HashMap<>(), fake(ForwardListener.class, (n, a) -> null),
				fake(StepReporter.class, (n, a) -> null), forwarder, false, fake(AndroidDevice.class, (n, a) -> n.equals("getSerialNumber") ? "agent-test" : null), shell, false);
	}

	@After
	public void close() throws IOException {
		injector.close();
		automator.close();
	}

	/** Builds the tree of the automator's dump the way the Android controller's getLastImage does. */
	private ViewNode dump() {
		String s = injector.getAutomator().dumpWindowHierarchy();
		return new AutomatorNodeElement(null, new Gson().fromJson(s, AndroidAutomatorNode.class), s, new Rectangle(0, 0, 1080, 1920));
	}

	@Test
	public void xpathFindsButtonByResourceIdWithItsBounds() {
		FoundElement found = ElementLocator.getInstance().findElementByIndex(0, null, false, null, "xpath=//*[@resource-id='com.app:id/ok']", dump());
		assertNotNull("no element for the resource-id", found);
		assertEquals(new Point(300, 350), found.getCenter());
		assertEquals("ok", found.getSearchElement().getPropertyValue("id"));
		assertEquals("OK", found.getSearchElement().getPropertyValue("text"));
	}

	@Test
	public void scrollableListAndItemsOffScreenOrHiddenAreMarked() {
		ViewNode root = dump();
		ViewNode[] lists = ElementLocator.getInstance().findElements("//*[@scrollable='true']", root, false, false);
		assertEquals(1, lists.length);
		assertTrue(lists[0].isScrollable());
		ViewNode[] far = ElementLocator.getInstance().findElements("//*[@onScreen='false']", root, false, false);
		assertEquals(1, far.length);
		assertEquals("true", far[0].getPropertyValue("hidden"));
		// a point on the button finds the button, not the list or the frame around it
		ViewNode[] at = ElementLocator.getInstance().findVisibleElementsAt(new Point(120, 310), root, false, false);
		assertEquals(1, at.length);
		assertEquals("OK", at[0].getPropertyValue("text"));
	}

	/** A web view that the automator reports with no children still becomes a node that XPath finds. */
	@Test
	public void webViewWithoutChildrenIsFound() {
		String s = "{\"index\":0,\"class\":\"android.webkit.WebView\",\"package\":\"com.app\",\"bounds\":\"[0,0][1080,1920]\",\"enabled\":true,\"visibleToUser\":true,\"child\":[]}";
		ViewNode web = new AutomatorNodeElement(null, new Gson().fromJson(s, AndroidAutomatorNode.class), s, new Rectangle(0, 0, 1080, 1920));
		ViewNode[] found = ElementLocator.getInstance().findElements("//*[@class='android.webkit.WebView']", web, false, false);
		assertEquals(1, found.length);
	}

	@SuppressWarnings("unchecked")
	private static <T> T fake(Class<T> type, java.util.function.BiFunction<String, Object[], Object> answer) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, m, args) -> {
			Object r = m.getDeclaringClass() == Object.class ? null : answer.apply(m.getName(), args);
			if (r != null || !m.getReturnType().isPrimitive()) return r;
			Class<?> t = m.getReturnType();
			return t == boolean.class ? false : t == long.class ? 0L : t == double.class ? 0.0 : t == void.class ? null : (Object) 0;
		});
	}
}
