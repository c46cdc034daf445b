package com.torlelin.image.agent.android.adb.screen.injector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.torlelin.appsetup.AppConfig;
import com.torlelin.device.DeviceType;
import com.torlelin.device.android.AndroidDevice;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;
import com.torlelin.monitor.DeviceMonitor;
import com.torlelin.monitor.DeviceMonitorSample;
import com.torlelin.monitor.MonitorRegistry;
import com.torlelin.uiautomator.test.monitor.DeviceMonitorSampleType;
import com.torlelin.uiautomator.test.monitor.IBatteryMonitor;

/** The agent's own battery monitor reads the device's check-in report into the device monitor's samples. */
public class StandaloneBatteryMonitorTest {

	static final String CHECKIN = String.join("\n", "9,0,l,pws,3000,2900,3100", "9,0,i,uid,10057,com.app",
			"9,0,i,uid,10012,com.google.android.gms", "9,10057,l,pwi,uid,3.5,0", "9,10012,l,pwi,uid,7,0",
			"9,0,l,pwi,scrn,2,0", "9,0,l,pwi,wifi,1,0", "9,0,l,pwi,idle,0.5,0");

	@BeforeClass
	public static void startWithoutALocalAdb() {
		AppConfig.isEnabled = false;
		ImageStudioConfiguration.initWithProgramName("agent-test");
	}

	@Test
	public void checkinDrainIsAddedToTheSamplesOfTheScreenStream() {
		List<String> commands = new ArrayList<>();
		AndroidDevice device = (AndroidDevice) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { AndroidDevice.class }, (proxy, method, args) -> {
					if (method.getName().equals("executeShell")) {
						commands.add((String) args[0]);
						return args[0].equals("dumpsys batterystats --checkin") ? CHECKIN : "";
					}
					if (method.getName().endsWith("SerialNumber")) {
						return "battery-serial-1";
					}
					throw new UnsupportedOperationException(method.getName());
				});
		// No "battery.monitor" setting: the check-out method, which unplugs the device while it is monitored.
		IBatteryMonitor battery = BatteryMonitorFactory.getInstance().createBatteryMonitor(device, false);
		battery.startBatteryMonitor();
		assertEquals(Arrays.asList("dumpsys battery unplug", "dumpsys battery set status 3", "dumpsys batterystats --reset"), commands);

		DeviceMonitor monitor = MonitorRegistry.getInstance().getMonitor("battery-serial-1");
		monitor.initHandler(DeviceType.ANDROID, false);
		List<DeviceMonitorSample> samples = new ArrayList<>();
		monitor.addListener(samples::add);
		Map<String, String> raw = new HashMap<>();
		raw.put("cpu:com.app", "12.5");
		raw.put("memory:com.app", "40");
		monitor.addRawSample(raw);

		Map<DeviceMonitorSampleType, Double> app = samples.get(0).getPackageMeasurements("com.app");
		assertEquals(12.5, app.get(DeviceMonitorSampleType.CPU), 0);
		assertEquals(40, app.get(DeviceMonitorSampleType.MEMORY), 0);
		assertEquals(3.5, app.get(DeviceMonitorSampleType.BATTERY_CPU), 0);
		assertEquals(3.5, app.get(DeviceMonitorSampleType.BATTERY_TOTAL), 0);
		Map<DeviceMonitorSampleType, Double> total = samples.get(0).getPackageMeasurements("total");
		assertEquals(2, total.get(DeviceMonitorSampleType.BATTERY_SCREEN), 0);
		// The screen's drain is left out of the total.
		assertEquals(1.5, total.get(DeviceMonitorSampleType.BATTERY_TOTAL), 0);
		assertNull(samples.get(0).getPackageMeasurements("com.google.android.gms"));

		battery.stopBatteryMonitor();
		assertEquals("dumpsys battery reset", commands.get(commands.size() - 1));
	}
}
