package com.torlelin.node.server.operations;

import com.torlelin.device.Device;
import com.torlelin.device.adb.DeviceManager;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.device.mirror.Screen;
import com.torlelin.utils.XMLUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.json.JSONObject;

/**
 * Runs the exec node server's commands: each command type has one operation, registered by the
 * code that serves it, which takes the command's JSON and returns the answer's message. The
 * operations of the command classes act on one of the agent's devices: "init" picks it by the
 * serial number it carries, and the others act on the device picked last.
 */
public final class OperationDispatcher {
	public static final OperationDispatcher MANAGER = new OperationDispatcher();

	private final Map<String, Function<String, String>> operations = new ConcurrentHashMap<>();

	private volatile Device device;

	private OperationDispatcher() {
		register("init", this::init);
		register("orientation", msg -> device().getProperty("orientation"));
		register("screenCapture", this::screenCapture);
		register("reboot", msg -> String.valueOf(device().reboot(new JSONObject(msg).optLong("timeout"))));
		register("dump", msg -> XMLUtils.toXmlString(device().getDump(DumpOptions.getDefaultInstance()).toXml(false)));
		// the device's button action by name, as the agent's deviceAction names it ("Home", "Power")
		register("key", msg -> String.valueOf(device().isZonePresent(new JSONObject(msg).getString("keyName"))));
	}

	public void register(String type, Function<String, String> operation) {
		operations.put(type, operation);
	}

	public String execute(String msg, String type) {
		Function<String, String> operation = operations.get(type);
		if (operation == null) {
			throw new IllegalArgumentException("Unknown command type: " + type);
		}
		return operation.apply(msg);
	}

	/**
	 * Answers the device's name.
	 */
	private String init(String msg) {
		String serialNumber = new JSONObject(msg).optString("serialNumber", null);
		Device found = DeviceManager.getInstance().getDeviceBySerialNumber(serialNumber);
		if (found == null) {
			throw new IllegalArgumentException("No device with serial number " + serialNumber);
		}
		device = found;
		return found.getDeviceInfo().toString();
	}

	/**
	 * Takes the device's screen, which starts its capture, sets the capture's quality and answers
	 * the screen's size.
	 */
	private String screenCapture(String msg) {
		Device target = device();
		Screen screen = target.getScreen(true);
		target.setScreenQuality(new JSONObject(msg).getInt("quality"));
		return screen.getWidth() + "x" + screen.getHeight();
	}

	private Device device() {
		Device current = device;
		if (current == null) {
			throw new IllegalStateException("No device was initialized");
		}
		return current;
	}
}
