package com.torlelin.device.ios;

import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.image.agent.iphone.iosbridge.DeviceBridge;

/**
 * Base of the UI automation sessions that send each script as an HTTP request to the device's
 * instrumentation port (UiAutomation, with its local and cloud kinds). They are instruments
 * devices, so the injector drives them as any other; the session supplies the transport through
 * runUiAutomationScript, and this class maps the instruments steps onto the session's own.
 */
public abstract class IosUiAutomation extends InstrumentsDevice {

	/**
	 * Milliseconds that a script sent through runCommand may take.
	 */
	protected long timeoutMs = COMMAND_TIMEOUT;

	protected IosUiAutomation(DeviceInfoImpl device, DeviceBridge bridge) {
		super(device, bridge);
	}

	@Override
	public String runCommand(String script) {
		return runUiAutomationScript(script, timeoutMs);
	}

	/**
	 * Sends the device home, as the session's reset does.
	 */
	@Override
	public void startServices() {
		reset();
	}

	@Override
	public String currentFrontMostApp() {
		return runUiAutomationScript("UIATarget.localTarget().frontMostApp().bundleID();", timeoutMs);
	}

	/**
	 * A session is not started again in place: it is closed, and UiAutomation.connect builds a new
	 * one for the device.
	 */
	@Override
	protected void resetInstruments(boolean clean) {
		close();
	}
}
