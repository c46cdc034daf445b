package com.torlelin.device;

import com.torlelin.device.adb.DeviceManager;
import com.torlelin.device.android.UiAutomatorDevice;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Phones on loopback: an adb host that lists the given devices and forwards each one's port to a
 * fake automator app, which answers the device's dump (buttons with their texts and bounds on a
 * 1080x1920 screen), sends a frame while screenshots are on and keeps the commands it is sent; the
 * adb program in the program's bin/adb under the given folder, which becomes user.dir.
 */
public class FakeAdbHost {

	private final Map<String, String> dumps = new ConcurrentHashMap<>();
	private final Map<String, BlockingQueue<String>> commands = new ConcurrentHashMap<>();
	private volatile byte[] frame;
	private final File listed;
	/** What the automator app answers to a command, by the command's name, in place of "true". */
	public final Map<String, String> answers = new ConcurrentHashMap<>();

	/** serial, then its buttons' texts and bounds: "OK", new Rectangle(...), "Cancel", ...; "android.widget.EditText:name" is another widget, "android.widget.ImageButton::Send" one with a content description */
	public void add(String serial, Object... textsAndBounds) {
		StringBuilder buttons = new StringBuilder();
		for (int i = 0; i < textsAndBounds.length; i += 2) {
			Rectangle b = (Rectangle) textsAndBounds[i + 1];
			String[] widget = ((String) textsAndBounds[i]).contains(":") ? ((String) textsAndBounds[i]).split(":", 3) : new String[] { "android.widget.Button", (String) textsAndBounds[i] };
			buttons.append(i == 0 ? "" : ",").append("{\"index\":").append(i / 2).append(",\"class\":\"").append(widget[0]).append("\",\"text\":\"")
					.append(widget[1]).append(widget.length > 2 ? "\",\"content-desc\":\"" + widget[2] : "").append("\",\"bounds\":\"[").append(b.x).append(',').append(b.y).append("][").append(b.x + b.width)
					.append(',').append(b.y + b.height).append("]\",\"clickable\":true,\"enabled\":true,\"visibleToUser\":true,\"child\":[]}");
		}
		dumps.put(serial, "{\"index\":0,\"class\":\"android.widget.FrameLayout\",\"bounds\":\"[0,0][1080,1920]\",\"enabled\":true,\"visibleToUser\":true,\"child\":[" + buttons + "]}");
		commands.put(serial, new LinkedBlockingQueue<>());
		new File(listed, serial).mkdirs();
	}

	public FakeAdbHost(File root) throws IOException {
		System.setProperty("user.dir", root.getPath());
		File adb = new File(root, "bin/adb/adb.exe");
		adb.getParentFile().mkdirs();
		new File(adb.getParentFile(), "uiautomator.test.apk").createNewFile();
		String run = root + "/run-";
		listed = new File(root, "listed");
		Files.write(adb.toPath(), ("#!/bin/sh\ncase \"$*\" in version) echo 'Android Debug Bridge version 1.0.41';;\n"
				+ " devices) echo 'List of devices attached'; for d in $(ls '" + listed + "'); do printf '%s\\tdevice\\n' $d; done;;\n"
				+ " *' install '*) echo Success;; *'list instrumentation'*) echo instrumentation:" + UiAutomatorDevice.UI_AUTOMATOR_PACKAGE + "/x;;\n"
				+ " *'am instrument'*) touch '" + run + "'$2;; *force-stop*) rm -f '" + run + "'$2;;\n"
				+ " *' ps '*) [ -f '" + run + "'$2 ] && echo 'shell 4242 " + UiAutomatorDevice.UI_AUTOMATOR_PACKAGE + "';; esac\n").getBytes(StandardCharsets.UTF_8));
		adb.setExecutable(true);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(1080, 1920, BufferedImage.TYPE_INT_RGB), "png", png);
		frame = png.toByteArray();
		System.setProperty("ANDROID_ADB_SERVER_PORT", String.valueOf(serve(0, null).getLocalPort()));
	}

	/** The screen that the automator apps send from now on (black until set); set it before the device is found. */
	public void setFrame(BufferedImage image) throws IOException {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		frame = png.toByteArray();
	}

	/** The device that the agent found on this host, once it is Ready (or its window is open). */
	public AbstractDevice device(String serial) throws InterruptedException {
		Device device = null;
		for (int i = 0; i < 100 && (device == null || device.getState() != DeviceStatus.Ready && device.getState() != DeviceStatus.Open); i++, Thread.sleep(100)) {
			device = DeviceManager.getInstance().findOrCreateDevice("adb:" + serial);
		}
		return (AbstractDevice) device;
	}

	/** The device's automator app was sent this command (name and parameters) within 10 s. */
	public void expect(String serial, String command) throws InterruptedException {
		List<String> got = new ArrayList<>();
		for (String c; (c = commands.get(serial).poll(10, TimeUnit.SECONDS)) != null; got.add(c)) {
			if (c.equals(command)) return;
		}
		throw new AssertionError("no " + command + " among " + got);
	}

	/** Serves the adb host protocol, or with a serial that device's automator app. */
	private ServerSocket serve(int port, String serial) throws IOException {
		ServerSocket server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(() -> {
			try {
				while (true) {
					Socket s = server.accept();
					Thread t = new Thread(() -> {
						try (Socket c = s) {
							if (serial == null) answerAdb(c); else answerAutomator(c, serial);
						} catch (Exception ended) {
						}
					});
					t.setDaemon(true);
					t.start();
				}
			} catch (IOException closed) {
			}
		});
		accept.setDaemon(true);
		accept.start();
		return server;
	}

	private void answerAdb(Socket s) throws Exception {
		DataInputStream in = new DataInputStream(s.getInputStream());
		OutputStream out = s.getOutputStream();
		while (true) {
			byte[] length = new byte[4];
			in.readFully(length);
			byte[] bytes = new byte[Integer.parseInt(new String(length, StandardCharsets.US_ASCII), 16)];
			in.readFully(bytes);
			String request = new String(bytes, StandardCharsets.UTF_8);
			if (request.startsWith("host:transport:")) {
				out.write("OKAY".getBytes(StandardCharsets.US_ASCII));
				continue;
			}
			if (request.equals("host:track-devices")) {
				String list = "";
				for (String serial : dumps.keySet()) list += serial + "\tdevice\n";
				out.write(("OKAY" + String.format("%04x", list.length()) + list).getBytes(StandardCharsets.US_ASCII));
				out.flush();
				while (in.read() != -1) {
					// the list stays open until the bridge closes it
				}
			} else if (request.startsWith("shell:getprop")) {
				out.write("OKAY[ro.build.version.release]: [9]\n[ro.build.version.sdk]: [28]\n[sys.boot_completed]: [1]\n".getBytes(StandardCharsets.US_ASCII));
			} else if (request.contains(":forward:")) {
				serve(Integer.parseInt(request.split(":forward:(norebind:)?tcp:")[1].split(";")[0]), request.split(":")[1]);
				out.write("OKAYOKAY".getBytes(StandardCharsets.US_ASCII));
			} else {
				out.write("FAIL0007unknown".getBytes(StandardCharsets.US_ASCII));
			}
			out.flush();
			return;
		}
	}

	/** A text sent (hex) to the widget at the given bounds becomes its text. */
	private void type(String serial, JSONArray p) {
		String bounds = "[" + p.getInt(2) + "," + p.getInt(3) + "][" + (p.getInt(2) + p.getInt(4)) + "," + (p.getInt(3) + p.getInt(5)) + "]";
		JSONObject root = new JSONObject(dumps.get(serial));
		for (Object widget : root.getJSONArray("child")) {
			if (((JSONObject) widget).getString("bounds").equals(bounds)) ((JSONObject) widget).put("text", new String(HexFormat.of().parseHex(p.getString(6)), StandardCharsets.UTF_8));
		}
		dumps.put(serial, root.toString());
	}

	private void answerAutomator(Socket s, String serial) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
		DataOutputStream out = new DataOutputStream(s.getOutputStream());
		byte[] header = ("{\"index\":1,\"rate\":1,\"width\":1080,\"height\":1920,\"resetInstraction\":{\"size\":" + frame.length + "}}").getBytes(StandardCharsets.UTF_8);
		boolean on = false;
		for (String line; (line = in.readLine()) != null; out.flush()) {
			on = line.contains("take_screenShot") ? line.contains("true") : on;
			if (on && (line.contains("take_screenShot") || line.contains("screen_accept"))) {
				out.writeInt(header.length);
				out.write(header);
				out.write(frame);
			} else if (line.contains("\"command\"")) {
				JSONObject json = new JSONObject(line);
				commands.get(serial).add(json.getString("command") + " " + json.getJSONArray("params"));
				if (json.getString("command").equals("operate") && json.getJSONArray("params").getString(0).equals("SEND_TEXT")) type(serial, json.getJSONArray("params"));
				if (json.getString("response").equals("true")) {
					String result = answers.getOrDefault(json.getString("command"), line.contains("richDump") ? "[" + dumps.get(serial) + "]" : "true");
					out.write((new JSONObject().put("status", true).put("result", result) + "\n").getBytes(StandardCharsets.UTF_8));
				}
			}
		}
	}
}
