/*
 * Lazily created registry that keeps one DeviceMonitor per device id and a time-ordered list of
 * named test states. At construction it registers itself with the device manager so device status
 * changes start or stop device monitoring. getTestStateAt finds the state in effect at a given
 * time for the CSV export in DeviceMonitor.
 */
package com.torlelin.monitor;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceListener;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.adb.DeviceManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MonitorRegistry implements DeviceListener {

	/**
	 * Created on first use without locking.
	 */
	private static MonitorRegistry instance = null;
	private Map<String, DeviceMonitor> monitors;
	private boolean remoteAllowed = false;

	private List<TestState> testStates;

	private MonitorRegistry() {
		monitors = new HashMap<>();
		testStates = new ArrayList<>();
		DeviceManager.getInstance().addDeviceListener(this);
	}

	public static MonitorRegistry getInstance() {
		if (instance == null) {
			instance = new MonitorRegistry();
		}
		return instance;
	}

	/**
	 * Creates and keeps a monitor on first request, so every later call for the same id gets the
	 * same instance.
	 */
	public DeviceMonitor getMonitor(String deviceId) {
		DeviceMonitor monitor = monitors.get(deviceId);
		if(monitor == null) {
			monitor = new DeviceMonitor(deviceId);
			monitors.put(deviceId,monitor);
		}

		return monitor;
	}

	public void recordTestState(String name) {
		addTestState(new Date(),name);
	}

	public void addTestState(Date date, String name) {
		testStates.add(new TestState(date,name));
	}

	public boolean hasTestStates() {
		return !testStates.isEmpty();
	}

	/**
	 * Returns the name of the latest state at or before the given time, or "" when there are no
	 * states or the time is before the first one; it relies on states being added in time order.
	 * Example: states at 10 A, 20 B, 30 C and a query at 25: the last state is too late, middle 1
	 * (20) moves start to 1, the gap becomes 1, and B is returned.
	 */
	public String getTestStateAt(Date since) {
		int start = 0;
		int end = testStates.size() - 1;
		Date testStateTime;
		if (end < 0) {
			return "";
		}
		if (since.before(testStates.get(0).getTime())) {
			return "";
		}
		do {
			testStateTime = testStates.get(end).getTime();
			if (since.after(testStateTime) || since.equals(testStateTime)) {
				return testStates.get(end).getName();
			}
			int middle = start + ((end - start) / 2);
			testStateTime = testStates.get(middle).getTime();
			if (since.after(testStateTime) || since.equals(testStateTime)) {
				start = middle;
			} else {
				end = middle;
			}
		} while (end - start != 1);
		return testStates.get(start).getName();
	}

	public void clearTestStates() {
		testStates.clear();
	}

	@Override
	public void deviceAdded(Device device) {
	}

	@Override
	public void deviceRemoved(Device device) {
	}

	@Override
	public void deviceEdited(Device device) {
	}

	@Override
	public void deviceStatusChange(Device device, DeviceStatus deviceStatus) {
		// Monitoring is started only for an open device, and when remote monitoring is allowed
		// only for a remote device. Any other status, or a local device while remote is allowed,
		// stops it.
		if ((deviceStatus == DeviceStatus.Open)
				&& (!remoteAllowed || device.getDeviceInfo().isRemote())) {
			DeviceManager.initDeviceMonitor(device,remoteAllowed);
		} else {
			DeviceManager.stopDeviceMonitor(device);
		}
	}

	public boolean isRemoteAllowed() {
		return remoteAllowed;
	}

	public void setRemoteAllowed(boolean remoteAllowed) {
		this.remoteAllowed = remoteAllowed;
	}

	@Override
	public void stopRecording(Device dev) {

	}
}
