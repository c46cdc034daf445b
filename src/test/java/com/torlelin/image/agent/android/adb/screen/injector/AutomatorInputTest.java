package com.torlelin.image.agent.android.adb.screen.injector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.ForwardListener;
import com.torlelin.device.StepReporter;
import com.torlelin.device.StreamSettings;
import com.torlelin.device.android.AndroidDevice;
import com.torlelin.device.android.PortForwarder;
import com.torlelin.device.android.PortMapping;
import com.torlelin.device.android.ShellRunner;
import com.torlelin.device.android.adbUtils.ADBCommand;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;

import java.awt.Dimension;
import java.io.*;
import java.lang.reflect.Proxy;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.*;

/** Input through a device's injector reaches the on-device automator (a loopback server here) as command lines. */
public class AutomatorInputTest {
	private final BlockingQueue<String> sent = new LinkedBlockingQueue<>();
	private final List<Socket> open = new CopyOnWriteArrayList<>();
	private ServerSocket commandServer, screenServer, keyboardServer;
	private DeviceInjector injector;
	private final HashMap<String, String> deviceSettings = new HashMap<>();

	@BeforeClass
	public static void startAsTheProgramDoes() {
		ImageStudioConfiguration.initWithProgramName("agent-test");
	}

	@Before
	public void connect() throws Exception {
		commandServer = serve((in, out) -> {
			for (String line; (line = in.readLine()) != null; ) {
				JSONObject json = new JSONObject(line);
				List<String> params = new ArrayList<>();
				json.getJSONArray("params").forEach(p -> params.add(p.toString()));
				sent.add(json.getString("command") + " " + String.join(",", params));
				if (json.getString("response").equals("true")) {
					out.write("{\"status\":true,\"result\":\"true\"}\n");
					out.flush();
				}
			}
		});
		screenServer = serve((in, out) -> { while (in.readLine() != null); });
		// the device: its ps lists the automator once the launch command has run
		AtomicBoolean launched = new AtomicBoolean();
		ShellRunner shell = fake(ShellRunner.class, (name, args) -> {
			if (name.equals("startShellRunner")) {
				launched.set(true);
				return null;
			}
			return args[1] == ADBCommand.Shell.PS && launched.get() ? "shell 4242 uiautomator" : "";
		});
		AndroidDevice android = fake(AndroidDevice.class, (name, args) -> name.equals("getSerialNumber") ? "agent-test" : null);
		PortForwarder forwarder = new PortForwarder() {
			public InetSocketAddress openForward(int localPort, int remote, String name) {
				return (InetSocketAddress) (name.equals("keyboard") ? keyboardServer : name.contains("screen") ? screenServer : commandServer).getLocalSocketAddress();
			}
			public Socket connect(InetSocketAddress address, int timeout) {
				try { return new Socket(address.getAddress(), address.getPort()); } catch (IOException e) { throw new UncheckedIOException(e); }
			}
			public void close() {}
			public void attachDevice(AndroidDevice device) {}
			public void removeForward(String sock) {}
			public PortMapping getForward(String sock) { return null; }
			public void putForward(String sock, PortMapping m) {}
		};
		DeviceInfoImpl info = new DeviceInfoImpl("agent-test", "agent-test", "android");
		injector = new DeviceInjector(info, true, false);
		injector.initAutomator(new StreamSettings(60, 2, 1, 5, 0), deviceSettings, fake(ForwardListener.class, (n, a) -> null),
				fake(StepReporter.class, (n, a) -> null), forwarder, false, android, shell, false);
	}

	@After
	public void close() throws IOException {
		injector.close();
		for (Socket s : open) s.close();
		commandServer.close();
		screenServer.close();
		if (keyboardServer != null) keyboardServer.close();
	}

	@Test
	public void clickTouchSwipeAndTypedTextBecomeAutomatorCommands() throws Exception {
		injector.getAutomator().click(100, 200);
		injector.touchDown(10, 20, true);
		injector.touchMove(15, 25, false);
		injector.touchUp(30, 40, false);
		injector.getAutomator().sendText("Hi", 0, true);
		injector.getAutomator().swipe(0, 0, 100, 0, 50, 400, true, new Dimension(1080, 1920));
		// 'H' is KEYCODE_H (36) with shift, 'i' KEYCODE_I (37); the swipe's path is a slow start, steps and the end point
		expect("performClick 100,200,1,1,0.5", "touchDown 10,20", "touchMove 15,25", "touchUp 30,40",
				"pressKeyNew 36,1,1", "pressKeyNew 37,0,1",
				"swipe2 [" + String.join(",", Collections.nCopies(6, "{\"x\":0,\"y\":0}")) + ",{\"x\":50,\"y\":0},"
						+ String.join(",", Collections.nCopies(6, "{\"x\":100,\"y\":0}")) + "]");
	}

	@Test
	public void namedKeysAndRepeatedBackspacesKeepTheTextAroundThem() throws Exception {
		// {pinchin} types nothing, a named key leaves the next character to be typed, three backspaces go as one key pressed 3 times
		injector.getAutomator().sendText("{pinchin}{notification}a{settings}b{search}c\b\b\b", 0, true);
		expect("method method:openNotification", "pressKeyNew 29,0,1", "method method:openQuickSettings", "pressKeyNew 30,0,1",
				"method method:pressSearch", "pressKeyNew 31,0,1", "pressKeyNew 67,0,3");
	}

	@Test
	public void aClickValueOfTwoPartsClicksWithTheDefaultValues() throws Exception {
		deviceSettings.put("click.value", "2,2");
		injector.getAutomator().click(100, 200);
		expect("performClick 100,200,1,1,0.5");
	}

	@Test
	public void theCustomKeyboardsConnectionClosesWithTheInjector() throws Exception {
		BlockingQueue<String> typed = new LinkedBlockingQueue<>();
		CountDownLatch closed = new CountDownLatch(1);
		keyboardServer = serve((in, out) -> {
			typed.add(new JSONObject(in.readLine()).getString("text"));
			out.write("{\"result\":\"true\"}\n");
			out.flush();
			while (in.readLine() != null);
			closed.countDown();
		});
		injector.setCustomKeyboard("hello");
		assertEquals("hello", typed.poll(5, TimeUnit.SECONDS));
		injector.close();
		assertTrue("the keyboard's socket is still open", closed.await(10, TimeUnit.SECONDS));
	}

	private void expect(String... commands) throws InterruptedException {
		List<String> got = new ArrayList<>();
		for (String c; (c = sent.poll(2, TimeUnit.SECONDS)) != null; )
			if (!c.startsWith("startDataMonitoring")) got.add(c); // sent when the automator starts
		assertEquals(Arrays.asList(commands), got);
	}

	private interface Lines { void read(BufferedReader in, Writer out) throws Exception; }

	private ServerSocket serve(Lines lines) throws IOException {
		ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			try {
				while (true) {
					Socket s = server.accept();
					open.add(s);
					lines.read(new BufferedReader(new InputStreamReader(s.getInputStream())), new OutputStreamWriter(s.getOutputStream()));
				}
			} catch (Exception ended) {
			}
		});
		t.setDaemon(true);
		t.start();
		return server;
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
