package com.torlelin.device;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torlelin.image.agent.InternalException;

import org.junit.Test;

public class DeviceLicenceTest {

	@Test
	public void aDeviceWithoutLicensedFeatureIsNotOpened() {
		try {
			new NullDevice("serial-1").openDevice();
			fail("opened without a licence");
		} catch (InternalException e) {
			assertTrue(e.getMessage().contains("license"));
		}
	}
}
