package com.torlelin.device.android.minicap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;

import org.junit.Test;

public class DisplayPatternTest {

	private static final String STARTED = "PID: 4242\n"
			+ "INFO: [minicap] (jni/minicap/minicap.cpp:473) Allocating 7086080 bytes for JPG encoder\n"
			+ "INFO: [minicap] (jni/minicap/minicap.cpp:500) Server 'minicap' has started listening to its socket.\n"
			+ "TRACE: [minicap] main.cpp:12\n"
			+ "INFO: [minicap] (jni/minicap/minicap.cpp:510) Server 'minicap_config' has started listening to port '1313'.\n";

	@Test
	public void serverCountsAsStartedOnceBothSocketsListen() {
		assertTrue(DisplayPattern.SERVER_STARTED.getPattern().matcher(STARTED).find());
		String onlyFirst = STARTED.substring(0, STARTED.indexOf("INFO: [minicap] (jni/minicap/minicap.cpp:510)"));
		assertFalse(DisplayPattern.SERVER_STARTED.getPattern().matcher(onlyFirst).find());
	}

	@Test
	public void psOutputGivesPidsOfShellMinicaps() {
		String ps = "USER     PID   PPID  VSIZE  RSS     WCHAN    PC         NAME\n"
				+ "shell     1234  1     12000  4000  futex_wait 0000abcd S /data/local/tmp/minicap\n"
				+ "root      1300  1     12000  4000  futex_wait 0000abcd S /data/local/tmp/minicap\n"
				+ "shell     1400  1     12000  4000  futex_wait 0000abcd S /data/local/tmp/minicap-nopie -P 1080x1920@1080x1920/0\n"
				+ "shell     1500  1     12000  4000  futex_wait 0000abcd S /system/bin/sh\n";
		Matcher matcher = DisplayPattern.GREP_MINICAP.getPattern().matcher(ps);
		List<String> pids = new ArrayList<>();
		while (matcher.find()) {
			pids.add(matcher.group(1));
		}
		assertEquals(Arrays.asList("1234", "1400"), pids);
	}

	@Test
	public void rotationIsReadFromInfoJson() {
		Matcher matcher = DisplayPattern.GET_ROTATION.getPattern().matcher("{\"width\":1080,\"rotation\" : 90,\"density\":3}");
		assertTrue(matcher.matches());
		assertEquals("90", matcher.group(1));
	}
}
