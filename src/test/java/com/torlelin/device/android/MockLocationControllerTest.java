package com.torlelin.device.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import com.torlelin.image.agent.InternalException;

/** Switching a location provider of an Android device, as the adb commands the shell is given. */
public class MockLocationControllerTest {

	/** Below 6.0 the whole setting is written, so a failed read of it must write nothing. */
	@Test
	public void failedReadOfTheProvidersWritesNothing() {
		List<String> commands = new ArrayList<>();
		ShellService shell = (timeoutMs, adbCommand, params) -> {
			String command = Arrays.stream(adbCommand.generateCommand(params)).map(String::trim)
					.filter(s -> !s.isEmpty()).collect(Collectors.joining(" "));
			if (command.startsWith("shell settings get")) {
				throw new InternalException(null, "device offline", "DEVICE_INTERACTION");
			}
			commands.add(command);
			return "";
		};
		try {
			MockLocationController.setLocationProvider(LocationProvider.GPS, true, 5.0, shell);
			fail("a failed read must not pass for no providers");
		} catch (InternalException e) {
			assertEquals(Collections.emptyList(), commands);
		}
	}
}
