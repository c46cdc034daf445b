package com.torlelin.monitor;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.torlelin.appsetup.AppConfig;
import com.torlelin.device.DeviceType;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;

/** The samples a report or the energy monitor asks for: those since a time, after the last start of monitoring. */
public class DeviceMonitorHistoryTest {

	@BeforeClass
	public static void startWithoutALocalAdb() {
		AppConfig.isEnabled = false;
		ImageStudioConfiguration.initWithProgramName("agent-test");
	}

	private static DeviceMonitor monitorWithSamples(String serial, int count) {
		DeviceMonitor monitor = new DeviceMonitor(serial);
		monitor.initHandler(DeviceType.ANDROID, false);
		monitor.setPollingInterval(0);
		monitor.addListener(sample -> { });
		for (int i = 0; i < count; i++) {
			monitor.addRawSample(Collections.singletonMap("cpu", String.valueOf(i)));
		}
		return monitor;
	}

	@Test
	public void everySampleTakenSinceTheTimeIsReturned() {
		Date since = new Date(System.currentTimeMillis() - 60000);
		for (int count = 1; count <= 6; count++) {
			List<DeviceMonitorSample> samples = monitorWithSamples("history-serial-" + count, count).getSamplesSince(since);
			assertEquals(count, samples.size());
			assertEquals(0, samples.get(0).getTotalCpu(), 0);
		}
	}

	@Test
	public void samplesBeforeTheLastStartAreLeftOut() {
		DeviceMonitor monitor = monitorWithSamples("history-serial-start", 2);
		monitor.newEmptySample();
		monitor.addRawSample(Collections.singletonMap("cpu", "7"));
		List<DeviceMonitorSample> samples = monitor.getSamplesSince(new Date(0));
		assertEquals(1, samples.size());
		assertEquals(7, samples.get(0).getTotalCpu(), 0);
	}
}
