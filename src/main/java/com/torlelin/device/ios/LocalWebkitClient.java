package com.torlelin.device.ios;

import com.torlelin.device.DeviceInfoImpl;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

/**
 * Web inspector access to a locally connected device through the native library; the constructor
 * connects and throws if it cannot. Replies arrive through the message callback, which stores the
 * latest one in lastResult.
 */
public class LocalWebkitClient implements PortForwarder {

	static final Logger _log = Logger.getLogger(LocalWebkitClient.class);

	private static final int TIMEOUT = 30000;

	private final DeviceInfoImpl deviceInfo;
	// Held in a field so the JNA callback is not garbage collected while native code may call it.
	private final ExperideviceLibrary.on_instruments_message callback;
	private ExperideviceLibrary.experi_webinspector_t inspector;
	private boolean alive = false;
	volatile String lastResult;

	public LocalWebkitClient(DeviceInfoImpl deviceInfo) {
		this.deviceInfo = deviceInfo;
		this.callback = new WebInspectorMessageHandler(this);
		PointerByReference ref = new PointerByReference();
		int res = ExperideviceLibrary.webinspector_create(deviceInfo.getSerialNumber(), 0, callback, TIMEOUT, ref);
		if (res != ExperideviceLibrary.EXPERIDEVICE_SUCCESS) {
			throw new RuntimeException("Could not connect to web inspector of device " + deviceInfo.getSerialNumber() + ", code: " + res);
		}
		inspector = new ExperideviceLibrary.experi_webinspector_t(ref.getValue());
		_log.info("Created webkit client for " + deviceInfo.getSerialNumber());
		alive = true;
	}

	@Override
	public synchronized void close() {
		if (alive) {
			alive = false;
			_log.info("Closing webkit client for " + deviceInfo.getSerialNumber());
			ExperideviceLibrary.webinspector_free(inspector);
		}
	}

	/**
	 * Tab id to (title, url).
	 */
	@Override
	public synchronized Map<Integer, Pair<String, String>> getPortInfo() {
		checkClosed();
		PointerByReference tabsRef = new PointerByReference();
		IntBuffer count = IntBuffer.allocate(1);
		int res = ExperideviceLibrary.webinspector_list_tabs(inspector, tabsRef, count);
		if (res != ExperideviceLibrary.EXPERIDEVICE_SUCCESS) {
			throw new RuntimeException("Could not list tabs of device " + deviceInfo.getSerialNumber() + ", code: " + res);
		}
		Map<Integer, Pair<String, String>> tabs = new HashMap<Integer, Pair<String, String>>();
		Pointer tabsPtr = tabsRef.getValue();
		int n = count.get(0);
		if (tabsPtr == null || n <= 0) {
			return tabs;
		}
		try {
			ExperideviceLibrary.experi_webinspector_tab[] entries =
					(ExperideviceLibrary.experi_webinspector_tab[]) new ExperideviceLibrary.experi_webinspector_tab(tabsPtr).toArray(n);
			for (ExperideviceLibrary.experi_webinspector_tab tab : entries) {
				tabs.put(tab.id, Pair.of(tab.title, tab.url));
			}
		} finally {
			ExperideviceLibrary.webinspector_free_tabs(tabsPtr, n);
		}
		return tabs;
	}

	/**
	 * Navigates the given tab to targetUrl.
	 */
	@Override
	public synchronized void registerPort(String targetUrl, int tabId) {
		checkClosed();
		int res = ExperideviceLibrary.webinspector_navigate(tabId, targetUrl, inspector, TIMEOUT);
		if (res != ExperideviceLibrary.EXPERIDEVICE_SUCCESS) {
			throw new RuntimeException("Could not navigate tab " + tabId + " of device " + deviceInfo.getSerialNumber() + " to " + targetUrl + ", code: " + res);
		}
	}

	/**
	 * Runs the script on the given tab, or on the current one when tabId is null, and returns the
	 * reply.
	 */
	@Override
	public synchronized String launch(String script, Integer tabId, int executionTimeout) {
		checkClosed();
		lastResult = null;
		int res;
		if (tabId != null) {
			res = ExperideviceLibrary.webinspector_send_command_to_tab(script, tabId, inspector, executionTimeout);
		} else {
			res = ExperideviceLibrary.webinspector_send_command(script, inspector, executionTimeout);
		}
		if (res != ExperideviceLibrary.EXPERIDEVICE_SUCCESS) {
			throw new CannotEvaluateJSException("Could not evaluate javascript expression.");
		}
		return lastResult;
	}

	@Override
	public boolean isAlive() {
		return alive;
	}

	private void checkClosed() {
		if (!alive) {
			throw new RuntimeException("Webkit client was already closed.");
		}
	}
}
