package imagestudio.app.settings;

import com.torlelin.imagestudio.model.DeviceSelection;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The settings that apply to a device, from the program's configuration: "default.KEY" for
 * every device, overridden by "OSLEVEL.KEY" for its OS level, by "remote.KEY" when the device is
 * run remotely, and by "SERIAL.KEY" for the device itself. The map is keyed by KEY.
 */
public final class DeviceSettings {

	private DeviceSettings() {
	}

	public static Map<String, String> load(String deviceSn, String osLevel, boolean useRemoteExecution) {
		Properties properties = DeviceSelection.getInstance().getProperties().getProperties();
		Map<String, String> settings = new LinkedHashMap<>();
		addLayer(properties, "default", settings);
		addLayer(properties, osLevel, settings);
		if (useRemoteExecution) {
			addLayer(properties, "remote", settings);
		}
		addLayer(properties, deviceSn, settings);
		return settings;
	}

	private static void addLayer(Properties properties, String prefix, Map<String, String> settings) {
		if (prefix == null || prefix.isEmpty()) {
			return;
		}
		String start = prefix + ".";
		for (String name : properties.stringPropertyNames()) {
			if (name.startsWith(start) && name.length() > start.length()) {
				settings.put(name.substring(start.length()), properties.getProperty(name));
			}
		}
	}
}
