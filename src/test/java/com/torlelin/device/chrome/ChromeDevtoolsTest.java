package com.torlelin.device.chrome;

import static org.junit.Assert.*;

import com.torlelin.device.adb.chrome.SocketChannelFactoryImpl;
import com.torlelin.device.android.PortForwarder;
import com.torlelin.device.android.PortMapping;
import com.torlelin.device.android.ShellService;

import java.io.*;
import java.lang.reflect.Proxy;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.*;

/** Scripts reach Chrome on a device through its DevTools endpoint: tabs over HTTP, scripts over the tab's web socket. */
public class ChromeDevtoolsTest {
	private ServerSocket chrome;
	private final List<String> shell = Collections.synchronizedList(new ArrayList<>());
	private final Map<String, PortMapping> forwards = new HashMap<>();
	private final List<String> open = Collections.synchronizedList(new ArrayList<>(Arrays.asList("A", "W", "B")));
	private AdbChromeTabController tabs;

	@Before
	public void open() throws Exception {
		chrome = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			try {
				while (true) {
					Socket s = chrome.accept();
					new Thread(() -> serve(s)).start();
				}
			} catch (IOException ended) {
			}
		});
		t.setDaemon(true);
		t.start();
		ShellService adb = (timeout, command, params) -> {
			shell.add(command + " " + String.join(" ", params));
			return "";
		};
		PortForwarder registry = (PortForwarder) Proxy.newProxyInstance(PortForwarder.class.getClassLoader(), new Class<?>[] {PortForwarder.class},
				(p, m, a) -> m.getName().equals("putForward") ? forwards.put((String) a[0], (PortMapping) a[1]) : null);
		tabs = new AdbChromeTabController("agent-test", chrome.getLocalPort(), new SocketChannelFactoryImpl(), 5000, registry,
				"chrome_devtools_remote", true, adb);
	}

	@After
	public void close() throws IOException {
		tabs.close();
		chrome.close();
	}

	@Test
	public void scriptRunsInFirstTabAndItsValueOrErrorComesBack() {
		assertTrue(shell.get(0).endsWith("tcp:" + chrome.getLocalPort() + " localabstract:chrome_devtools_remote"));
		assertEquals(chrome.getLocalPort(), forwards.get("chrome").local);
		assertEquals("A:document.title", tabs.executeJavaScript("document.title", 5000));
		assertNull(tabs.executeJavaScript("undefined", 5000));
		try {
			tabs.executeJavaScript("throw 1", 5000);
			fail("a script that throws gave a value");
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Uncaught"));
		}
		tabs.close();
		assertTrue(shell.get(shell.size() - 1).endsWith("tcp:" + chrome.getLocalPort()));
	}

	@Test
	public void switchingTabDrivesTheOtherTabsSocket() {
		assertEquals(Arrays.asList("A", "B"), tabs.getTabIdList());
		assertTrue(tabs.switchToTab("B"));
		assertEquals("B", tabs.getActiveTabId());
		assertEquals("B:1+1", tabs.executeJavaScript("1+1", 5000));
		// the device asks with its web view timeout whether the client can be kept
		assertTrue(tabs.isCurrentTabActive(5000));
		open.remove("B");
		assertFalse(tabs.isCurrentTabActive(5000));
		assertFalse(tabs.switchToTab("B"));
	}

	/** One connection: a plain GET of /json..., or a tab's web socket answering Runtime.evaluate. */
	private void serve(Socket s) {
		try (Socket c = s) {
			InputStream in = c.getInputStream();
			OutputStream out = c.getOutputStream();
			StringBuilder head = new StringBuilder();
			while (!head.toString().endsWith("\r\n\r\n")) head.append((char) in.read());
			String path = head.toString().split(" ")[1];
			if (!head.toString().toLowerCase().contains("upgrade: websocket")) {
				String ws = "ws://localhost:" + chrome.getLocalPort() + "/devtools/page/";
				JSONArray list = new JSONArray();
				for (String id : open) {
					list.put(id.equals("W") ? new JSONObject().put("id", id).put("type", "service_worker")
							: new JSONObject().put("id", id).put("type", "page").put("webSocketDebuggerUrl", ws + id));
				}
				String body = path.equals("/json") ? list.toString() : "Target activated";
				out.write(("HTTP/1.1 200 OK\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8));
				return;
			}
			String key = head.toString().split("(?i)sec-websocket-key: ")[1].split("\r\n")[0].trim();
			String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
					.digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.US_ASCII)));
			out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			String tab = path.substring(path.lastIndexOf('/') + 1);
			DataInputStream frames = new DataInputStream(in);
			for (int op; (op = frames.read() & 0x0f) == 1; ) {
				int len = frames.read() & 0x7f;
				len = len == 126 ? frames.readUnsignedShort() : len;
				byte[] mask = new byte[4], data = new byte[len];
				frames.readFully(mask);
				frames.readFully(data);
				for (int i = 0; i < len; i++) data[i] ^= mask[i % 4];
				JSONObject call = new JSONObject(new String(data, StandardCharsets.UTF_8));
				String expression = call.getJSONObject("params").getString("expression");
				JSONObject result = expression.startsWith("throw") ? new JSONObject().put("exceptionDetails", new JSONObject().put("text", "Uncaught"))
						: new JSONObject().put("result", expression.equals("undefined") ? new JSONObject().put("type", "undefined")
								: new JSONObject().put("type", "string").put("value", tab + ":" + expression));
				byte[] reply = new JSONObject().put("id", call.getInt("id")).put("result", result).toString().getBytes(StandardCharsets.UTF_8);
				out.write(0x81);
				if (reply.length < 126) out.write(reply.length);
				else out.write(new byte[] {126, (byte) (reply.length >> 8), (byte) reply.length});
				out.write(reply);
				out.flush();
			}
		} catch (Exception ended) {
		}
	}
}
