package com.torlelin.monitor.energy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.torlelin.image.agent.InternalException;
import com.torlelin.monitor.DeviceMonitor;
import com.torlelin.monitor.samples.AndroidEnergySample;
import com.torlelin.monitor.samples.Sample;
import com.torlelin.uiautomator.test.monitor.DeviceMonitorSampleType;

public class CsvSampleWriterTest {

	private static Sample sample(final String time, final String cpu) {
		return new Sample() {
			public List<String> getAsList() {
				return Arrays.asList(time, cpu);
			}

			public Map<String, String> getAsMap() {
				return Collections.singletonMap("cpu", cpu);
			}

			public long getTimestampMillis() {
				return 0;
			}

			public List<String> getParameterNames() {
				return Arrays.asList("Date", "cpu");
			}
		};
	}

	@Test
	public void samplesFollowTheApplicationLineAndOneHeader() {
		CsvSampleWriter csv = new CsvSampleWriter(true);
		try {
			csv.writeLine(Arrays.asList("com.app"));
			csv.onNext(sample("t1", "0.5"));
			csv.onNext(sample("t2", "0.7"));
			csv.onComplete();
			String n = System.lineSeparator();
			assertEquals("com.app" + n + "Date,cpu" + n + "t1,0.5" + n + "t2,0.7" + n, csv.toString());
		} finally {
			csv.cleanup();
		}
	}

	@Test
	public void aSampleTakenJustAfterMidnightIsDatedThatDayAtHourZero() {
		Calendar time = Calendar.getInstance();
		time.set(2026, Calendar.MARCH, 2, 0, 30, 0);
		Sample drain = AndroidEnergySample.extractEnergySample(Collections.singletonMap(DeviceMonitorSampleType.BATTERY_CPU, 1.5),
				time.getTimeInMillis(), new DeviceMonitor("energy-serial-1"));
		CsvSampleWriter csv = new CsvSampleWriter(false);
		try {
			csv.writeSample(drain);
			assertTrue(csv.toString(), csv.toString().startsWith("2026.03.02 00:30:00 "));
		} finally {
			csv.cleanup();
		}
	}

	@Test
	public void eachWriterHeaderNamesEveryValueOfItsSamplesWithOrWithoutTheDeviceTotal() {
		DeviceMonitor device = new DeviceMonitor("energy-serial-2");
		Map<DeviceMonitorSampleType, Double> cpu = Collections.singletonMap(DeviceMonitorSampleType.BATTERY_CPU, 2.0);
		AndroidEnergySample appOnly = AndroidEnergySample.extractEnergySample(cpu, 1000, device);
		AndroidEnergySample withTotal = AndroidEnergySample.extractEnergySample(cpu, 1000, device);
		withTotal.append(AndroidEnergySample.extractEnergySample(cpu, 1000, device));
		for (Sample sample : Arrays.asList(appOnly, withTotal, appOnly)) {
			CsvSampleWriter csv = new CsvSampleWriter(true);
			try {
				csv.writeSample(sample);
				String[] lines = csv.toString().split(System.lineSeparator());
				assertEquals(csv.toString(), lines[1].split(",").length, lines[0].split(",").length);
			} finally {
				csv.cleanup();
			}
		}
	}

	@Test
	public void closedWriterRefusesLinesAndCleanupDeletesFile() {
		CsvSampleWriter csv = new CsvSampleWriter(false);
		csv.writeSample(sample("t1", "0.5"));
		File file = csv.getTempFile();
		assertEquals("t1,0.5" + System.lineSeparator(), csv.toString());
		csv.onError(new RuntimeException("stream failed"));
		try {
			csv.writeLine(Arrays.asList("late"));
			fail("a closed writer took a line");
		} catch (InternalException expected) {
		}
		assertTrue(file.exists());
		csv.cleanup();
		assertFalse(file.exists());
	}
}
