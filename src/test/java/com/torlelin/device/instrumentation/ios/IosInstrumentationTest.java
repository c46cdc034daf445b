package com.torlelin.device.instrumentation.ios;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * The signing and patching tools that instrumenting an iOS app runs each get a time limit.
 */
public class IosInstrumentationTest {

	@Test(timeout = 20000)
	public void aStalledToolIsStoppedAtItsTimeout() {
		long start = System.currentTimeMillis();
		IosInstrumentation.runProcess(new File("."), 500L, "sleep", "60");
		assertTrue(System.currentTimeMillis() - start < 10000);
	}
}
