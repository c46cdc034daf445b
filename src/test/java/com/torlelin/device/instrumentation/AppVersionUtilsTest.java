package com.torlelin.device.instrumentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torlelin.device.instrumentation.android.ProcessResult;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The coded UI test runner's process call: it returns the command's error output, while the
 * command's standard output, however long, must not hold the command up.
 */
public class AppVersionUtilsTest {

	@Test
	public void longStandardOutputDoesNotHoldTheCommand() throws Exception {
		ProcessResult result = AppVersionUtils.runProcess(new File("."), "sh", "-c", "head -c 1000000 /dev/zero; echo finished >&2");
		assertEquals("finished", result.result.trim());
		assertTrue(result.process.waitFor(5, TimeUnit.SECONDS));
	}
}
