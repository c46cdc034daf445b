package com.torlelin.uiautomator.test.monitor;

import com.torlelin.uiautomator.test.recycle.RecycledStringLinkedList;
import com.torlelin.uiautomator.test.utils.ILogWrapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Standalone battery monitor of one Android device, run by the agent: the battery statistics are
 * reset when monitoring starts, and each probe reads the drain since then from the device's
 * check-in report ("dumpsys batterystats --checkin"): the power used by each application uid, by
 * the screen and by Wi-Fi, the rest summed. Values are in mAh unless percent is asked for.
 */
public class BatteryMonitor implements IBatteryMonitor {
	protected static final String TAG = "BatteryMonitor";

	protected final Object device;
	protected DrainUnit drainUnit = DrainUnit.MAH;
	protected String batteryStatus = null;
	private volatile double fullCapacity = -1;

	public BatteryMonitor(Object device) {
		this.device = device;
	}

	@Override
	public void startBatteryMonitor() {
		shell("dumpsys", "batterystats", "--reset");
	}

	@Override
	public void stopBatteryMonitor() {
	}

	@Override
	public void setBatteryStatusWhileMonitoring(String status) {
		this.batteryStatus = status;
	}

	@Override
	public void setDesiredDrainUnit(DrainUnit unit) {
		this.drainUnit = unit;
	}

	@Override
	public double getFullBatteryCapacity() {
		if (fullCapacity <= 0) {
			readCheckin(new MonitorData());
		}
		return fullCapacity;
	}

	@Override
	public void probe(MonitorData data) {
		readCheckin(data);
	}

	/**
	 * Parses the check-in lines: "9,0,i,uid,UID,PACKAGE" names a uid, "9,0,l,pws,CAPACITY,..."
	 * gives the capacity and "9,UID,l,pwi,LABEL,MAH,..." the power used by one consumer.
	 */
	private void readCheckin(MonitorData data) {
		List<String> lines = shell("dumpsys", "batterystats", "--checkin");
		if (lines == null) {
			return;
		}
		Map<String, String> packages = new HashMap<>();
		Map<String, Double> appPower = new HashMap<>();
		double screen = 0;
		double wifi = 0;
		double rest = 0;
		for (String line : lines) {
			String[] f = line.split(",");
			if (f.length < 6) {
				continue;
			}
			try {
				if ("i".equals(f[2]) && "uid".equals(f[3])) {
					packages.putIfAbsent(f[4], f[5]);
				} else if ("l".equals(f[2]) && "pws".equals(f[3])) {
					fullCapacity = Double.parseDouble(f[4]);
				} else if ("l".equals(f[2]) && "pwi".equals(f[3])) {
					double mah = Double.parseDouble(f[5]);
					if ("uid".equals(f[4])) {
						appPower.merge(f[1], mah, Double::sum);
					} else if ("scrn".equals(f[4])) {
						screen += mah;
					} else if ("wifi".equals(f[4])) {
						wifi += mah;
					} else {
						rest += mah;
					}
				}
			} catch (NumberFormatException e) {
				log().w(TAG, "Unreadable battery line: " + line);
			}
		}
		for (Map.Entry<String, Double> app : appPower.entrySet()) {
			String name = packages.getOrDefault(app.getKey(), app.getKey());
			data.put(DeviceMonitorSampleType.BATTERY_CPU.keyName() + ":" + name, inUnit(app.getValue()));
		}
		data.put(DeviceMonitorSampleType.BATTERY_SCREEN.keyName(), inUnit(screen));
		data.put(DeviceMonitorSampleType.BATTERY_WIFI.keyName(), inUnit(wifi));
		data.put(DeviceMonitorSampleType.BATTERY_REST.keyName(), inUnit(rest));
	}

	private double inUnit(double mah) {
		if (drainUnit == DrainUnit.PERCENT && fullCapacity > 0) {
			return mah * 100 / fullCapacity;
		}
		return mah;
	}

	/**
	 * The output lines of a shell command on the device, or null when it failed.
	 */
	protected List<String> shell(String... command) {
		IShellExecutorBattery executor = ImplReg.getShellExecutorBattery();
		if (executor == null) {
			throw new IllegalStateException("No shell executor is registered for battery monitoring");
		}
		try {
			RecycledStringLinkedList output = executor.executeAdbCommandInDefaultLocation(device, command);
			List<String> lines = new java.util.ArrayList<>(output.get());
			output.release();
			return lines;
		} catch (Exception e) {
			log().e(TAG, "Battery command failed: " + String.join(" ", command), e);
			return null;
		}
	}

	protected ILogWrapper log() {
		ILogWrapper log = ImplReg.getLogWrapper();
		return log != null ? log : NO_LOG;
	}

	private static final ILogWrapper NO_LOG = new ILogWrapper() {
		public void i(String tag, String msg) {
		}

		public void i(String tag, String msg, Throwable e) {
		}

		public void d(String tag, String msg) {
		}

		public void d(String tag, String msg, Throwable e) {
		}

		public void trace(String tag, String msg) {
		}

		public void w(String tag, String msg) {
		}

		public void w(String tag, String msg, Throwable e) {
		}

		public void e(String tag, String msg) {
		}

		public void e(String tag, String msg, Throwable e) {
		}
	};
}
