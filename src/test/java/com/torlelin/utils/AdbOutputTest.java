package com.torlelin.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AdbOutputTest {

	/** More output than a pipe holds is read while the command runs, so the command can end. */
	@Test(timeout = 20000)
	public void readsOutputLargerThanAPipe() {
		Adb adb = new UnixAdb();
		ProcessBuilder pb = new ProcessBuilder("-c", "head -c 200000 /dev/zero | tr '\\0' x");
		assertEquals(200000, adb.readProcessOutput(adb.startProcess(pb), StreamSelection.STDOUT, pb).length());
	}
}
