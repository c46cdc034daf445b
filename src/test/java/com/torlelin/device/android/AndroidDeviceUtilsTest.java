package com.torlelin.device.android;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

/** Stopping a package's processes on an Android device, as the adb commands the shell is given. */
public class AndroidDeviceUtilsTest {

	/** Up to SDK 18 ps prints its header line above the process: the PID is read from the process line. */
	@Test
	public void killsTheListedProcessOnAnOldDevice() {
		List<String> commands = new ArrayList<>();
		ShellService shell = (timeoutMs, adbCommand, params) -> {
			String command = Arrays.stream(adbCommand.generateCommand(params)).map(String::trim)
					.filter(s -> !s.isEmpty()).collect(Collectors.joining(" "));
			commands.add(command);
			return command.startsWith("shell ps") ? "USER     PID   PPID  VSIZE  RSS     WCHAN    PC         NAME\n"
					+ "shell     4321  123   456    789   ffffffff 00000000 S uiautomator\n" : "";
		};
		DeviceSdk sdk18 = new DeviceSdk() {
			@Override
			public boolean isStable() {
				return false;
			}

			@Override
			public int getSdk() {
				return 18;
			}
		};

		AndroidDeviceUtils.killPackageProcesses(shell, "uiautomator", sdk18);

		assertEquals(Arrays.asList("shell ps uiautomator", "shell kill 4321", "shell am kill uiautomator"), commands);
	}
}
