package com.torlelin.imagestudio.logcat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.ddmlib.IDevice;
import com.android.ddmlib.IShellOutputReceiver;
import com.android.ddmlib.logcat.LogCatMessage;
import com.torlelin.device.Device;
import com.torlelin.device.android.LogCatListener2;
import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.DeviceType;
import com.torlelin.device.adb.DeviceManager;
import com.torlelin.imagestudio.LogEntry;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DeviceLogWriterTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void startAsTheProgramDoes() {
		ImageStudioConfiguration.initWithProgramName("agent-test");
	}

	private static Device android(String serial, LogBuffer logger) {
		DeviceInfoImpl info = new DeviceInfoImpl("agent-test", serial, DeviceType.ANDROID);
		return (Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] { Device.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "getDeviceInfo": return info;
					case "getDeviceType": return DeviceType.ANDROID;
					case "getLogger": return logger;
					case "getFullName": return "agent-test " + serial;
					case "equals": return proxy == args[0];
					case "hashCode": return System.identityHashCode(proxy);
					default: return null;
					}
				});
	}

	/** A connected device whose logcat prints the lines the test queues. */
	private static IDevice connected(String serial, BlockingQueue<String> logcat) {
		return (IDevice) Proxy.newProxyInstance(IDevice.class.getClassLoader(), new Class<?>[] { IDevice.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "isOnline": return true;
					case "getSerialNumber": return serial;
					case "executeShellCommand":
						IShellOutputReceiver out = (IShellOutputReceiver) args[1];
						while (!out.isCancelled()) {
							String line = logcat.poll(50, TimeUnit.MILLISECONDS);
							if (line != null) {
								byte[] bytes = line.getBytes(StandardCharsets.UTF_8);
								out.addOutput(bytes, 0, bytes.length);
							}
						}
						return null;
					default: return method.getReturnType() == boolean.class ? false : null;
					}
				});
	}

	private static String logcatLine(String tag, String message) {
		String stamp = new SimpleDateFormat("MM-dd HH:mm:ss.SSS").format(new Date(System.currentTimeMillis() + 1000));
		return "[ " + stamp + "  1234: 1240 I/" + tag + " ]\n" + message + "\n\n";
	}

	/** The source starts reading before its listener is added; waits until lines reach the logger. */
	private static void awaitListening(LogBuffer logger, BlockingQueue<String> lines) throws InterruptedException {
		for (int i = 0; i < 100 && !logger.getAsString().contains("ready"); i++) {
			lines.add(logcatLine("Init", "ready"));
			awaitLogged(logger, "ready", 4);
		}
	}

	private static void awaitLogged(LogBuffer logger, String text, int tries) throws InterruptedException {
		for (int i = 0; i < tries && !logger.getAsString().contains(text); i++)
			Thread.sleep(50);
	}

	/** Waits until the device's logger holds the text; the file is buffered until logging ends. */
	private static void awaitLogged(LogBuffer logger, String text) throws InterruptedException {
		for (int i = 0; i < 200 && !logger.getAsString().contains(text); i++)
			Thread.sleep(50);
	}

	@Test
	public void androidLogcatIsWrittenToTheFileUntilLoggingStops() throws Exception {
		BlockingQueue<String> lines = new LinkedBlockingQueue<>();
		// The device's own logger, as the Android controller creates it.
		LogCatBuffer logcat = new LogCatBuffer(connected("serial-1", lines), 1000, "agent-test");
		Device device = android("serial-1", logcat);
		awaitListening(logcat, lines);
		// Another device, made later, logs to its own file at the same time.
		BlockingQueue<String> otherLines = new LinkedBlockingQueue<>();
		LogCatBuffer other = new LogCatBuffer(connected("serial-9", otherLines), 1000, "agent-test");
		Device otherDevice = android("serial-9", other);
		awaitListening(other, otherLines);
		String path = DeviceLogWriter.start(device, folder.getRoot().getPath(), false);
		assertTrue(path, new File(path).getName().startsWith("ANDROID_agenttest_"));
		String otherPath = DeviceLogWriter.start(otherDevice, folder.newFile().getPath(), false);

		for (String[] line : new String[][] { { "Login", "first line" }, { "Login", "second line" }, { "Net", "third line" } }) {
			lines.add(logcatLine(line[0], line[1]));
			otherLines.add(logcatLine("Other", "other " + line[1]));
		}
		awaitLogged(logcat, "third line");
		awaitLogged(other, "other third line");
		assertEquals(otherPath, DeviceLogWriter.stop(otherDevice));
		assertEquals(path, DeviceLogWriter.stop(device));
		logcat.addMessage(new LogEntry("after stop", 4));

		String text = new String(Files.readAllBytes(new File(path).toPath()));
		assertTrue(text, text.startsWith("Created log file on: "));
		assertTrue(text, text.contains("S/N: serial-1"));
		assertTrue(text, text.matches("(?s).*: I/Login\\(1234\\):first line\n[^\n]*: I/Login\\(1234\\):second line\n"
				+ "[^\n]*: I/Net\\(1234\\):third line\n\n[^\n]*: End Log: " + DeviceLogWriter.STOP_MESSAGE));
		assertFalse(text, text.contains("other ") || text.contains("after stop"));
		assertFalse(logcat.isRunning());
		text = new String(Files.readAllBytes(new File(otherPath).toPath()));
		assertTrue(text, text.matches("(?s).*S/N: serial-9\n.*:other first line\n[^\n]*:other second line\n"
				+ "[^\n]*:other third line\n\n[^\n]*: End Log: " + DeviceLogWriter.STOP_MESSAGE));
	}

	@Test
	public void aListenerLeavingWhileAMessageIsDeliveredKeepsTheSourceReading() throws Exception {
		BlockingQueue<String> lines = new LinkedBlockingQueue<>();
		LogCatBuffer logcat = new LogCatBuffer(connected("serial-3", lines), 1000, "agent-test");
		awaitListening(logcat, lines);
		logcat.addListener(new LogCatListener2() {
			@Override
			public void onLogCatMessage(LogCatMessage msg) {
				logcat.removeListener(this);
			}
		});

		lines.add(logcatLine("Login", "first"));
		lines.add(logcatLine("Login", "second"));
		awaitLogged(logcat, "second");
		assertTrue(logcat.getAsString(), logcat.getAsString().contains("second"));
		logcat.stopSource();
	}

	@Test
	public void deviceGoingOfflineEndsTheLog() throws Exception {
		BlockingQueue<String> lines = new LinkedBlockingQueue<>();
		LogCatBuffer logcat = new LogCatBuffer(connected("serial-2", lines), 1000, "agent-test");
		Device device = android("serial-2", logcat);
		awaitListening(logcat, lines);
		File file = new File(folder.getRoot(), "device.log");
		assertEquals(file.getAbsolutePath(), DeviceLogWriter.start(device, file.getPath(), false));

		lines.add(logcatLine("Login", "before"));
		awaitLogged(logcat, "before");
		DeviceManager.getInstance().deviceStatusChange(device, DeviceStatus.Offline);
		logcat.addMessage(new LogEntry("while offline", 4));

		String text = new String(Files.readAllBytes(file.toPath()));
		assertTrue(text, text.contains("):before\n"));
		assertFalse(text, text.contains("while offline"));
		assertTrue(text, text.trim().endsWith("End Log: Device status has changed, the status is now Offline"));
		assertFalse(logcat.isRunning());
	}
}
