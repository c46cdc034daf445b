package com.torlelin.image.agent;

import com.torlelin.device.android.AndroidDeviceUtils;
import com.torlelin.device.android.ChromeBrowserDriver;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.openqa.selenium.chrome.ChromeDriverService;

/**
 * The address of the chrome driver that web sessions on an Android device are forwarded to. One
 * driver service is started per device on first use and kept while it runs.
 */
public class AgentUrlResolver {

	private static final Map<String, ChromeDriverService> services = new ConcurrentHashMap<>();

	private final URL url;

	private AgentUrlResolver(URL url) {
		this.url = url;
	}

	public static AgentUrlResolver forDevice(String deviceSerial) {
		ChromeDriverService service = services.compute(deviceSerial,
				(serial, running) -> running != null && running.isRunning() ? running
						: ChromeBrowserDriver.startChromeDriverService(AndroidDeviceUtils.getChromeDriverPath()));
		return new AgentUrlResolver(service.getUrl());
	}

	/**
	 * A web address is taken as it is; anything else names the device.
	 */
	public static AgentUrlResolver resolve(String urlOrDeviceSerial) {
		if (urlOrDeviceSerial != null && urlOrDeviceSerial.matches("(?i)https?://.*")) {
			try {
				return new AgentUrlResolver(new URL(urlOrDeviceSerial));
			} catch (MalformedURLException e) {
				throw new InternalException(e, "Bad chrome driver address " + urlOrDeviceSerial, "USER_INPUT_ERROR");
			}
		}
		return forDevice(urlOrDeviceSerial);
	}

	public URL getUrl() {
		return url;
	}
}
