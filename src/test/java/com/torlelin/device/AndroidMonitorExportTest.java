package com.torlelin.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.torlelin.appsetup.AppConfig;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;

import com.torlelin.device.android.CommandLineRunResult;
import com.torlelin.device.android.IADBCommand;
import com.torlelin.device.android.ShellRunner;
import com.torlelin.monitor.DeviceMonitor;
import com.torlelin.monitor.MonitorRegistry;

public class AndroidMonitorExportTest {

	/** Answers the device's shell as an Android device would; nothing reaches adb. */
	static class FakeShell implements ShellRunner {
		public String adbShell(long timeoutMs, IADBCommand command, String... params) {
			String line = String.join(" ", command.generateCommand(params));
			return line.contains("dumpsys battery") ? "Current Battery Service state:\n  AC powered: false\n  level: 87\n  scale: 100\n" : "";
		}

		public String adbShell(long timeoutMs, String... params) {
			return "";
		}

		public CommandLineRunResult startShellRunner(String... params) {
			return null;
		}
	}

	static class ShellDevice extends AndroidAppDevice {
		final ShellRunner shell = new FakeShell();

		ShellDevice(DeviceInfoImpl info) {
			super(info);
		}

		@Override
		ShellRunner getShellRunner() {
			return shell;
		}
	}

	@BeforeClass
	public static void startWithoutALocalAdb() {
		AppConfig.isEnabled = false;
		ImageStudioConfiguration.initWithProgramName("agent-test");
	}

	@Test
	public void cpuMemoryAndBatteryCountersAreSampledAndExported() throws Exception {
		DeviceInfoImpl info = new DeviceInfoImpl("agent-test", "monitor-serial-1", DeviceType.ANDROID);
		info.setVersionNumber(5.0);
		ShellDevice device = new ShellDevice(info);

		// The UiAutomator screen stream hands its counters to the device monitor as a map.
		DeviceMonitor dm = MonitorRegistry.getInstance().getMonitor("monitor-serial-1");
		dm.initHandler(DeviceType.ANDROID, false);
		dm.addListener(sample -> { });
		Map<String, String> raw = new HashMap<>();
		raw.put("cpu", "130.5");
		raw.put("memory:0", "1024.25");
		dm.addRawSample(raw);

		device.startMonitor("cpu");
		device.startMonitor("memory");
		device.startMonitor("battery");
		for (int i = 0; i < 100 && (device.getMonitorLog() == null || !device.getMonitorLog().contains("battery")); i++) {
			Thread.sleep(50);
		}
		assertEquals("cpu: 100, memory: 1024.25, battery: 87", device.getMonitorLog());

		String[] lines = device.stopMonitorAndExport().split("\n");
		assertEquals(2, lines.length);
		assertEquals("Date,cpu,memory,battery,", lines[0]);
		// A row has the header's fields, numbers plain (no grouping) whatever the locale.
		assertEquals(lines[1], lines[0].split(",", -1).length, lines[1].split(",", -1).length);
		assertTrue(lines[1], lines[1].endsWith(",100,1024.25,87,"));
		assertEquals("", device.stopMonitorAndExport());
	}

	@Test
	public void aCounterThatCannotBeReadLeavesTheOthersSampledAtTheInterval() throws Exception {
		DeviceInfoImpl info = new DeviceInfoImpl("agent-test", "monitor-serial-2", DeviceType.ANDROID);
		info.setVersionNumber(5.0);
		// the device went offline: its shell refuses every command
		ShellDevice device = new ShellDevice(info) {
			@Override
			ShellRunner getShellRunner() {
				return new FakeShell() {
					public String adbShell(long timeoutMs, IADBCommand command, String... params) {
						throw new RuntimeException("device offline");
					}
				};
			}
		};
		DeviceMonitor dm = MonitorRegistry.getInstance().getMonitor("monitor-serial-2");
		dm.initHandler(DeviceType.ANDROID, false);
		dm.addListener(sample -> { });
		dm.addRawSample(Map.of("cpu", "40"));

		device.startMonitor("cpu");
		device.startMonitor("battery");
		Thread.sleep(1500);
		// one sample in the first 30 seconds, for the counter that could be read
		assertEquals("cpu: 40", device.getMonitorLog());
		assertEquals(2, device.stopMonitorAndExport().split("\n").length);
	}
}
