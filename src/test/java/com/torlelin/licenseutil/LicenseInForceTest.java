package com.torlelin.licenseutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class LicenseInForceTest {

	@Test
	public void withoutAStartedLicenceManagerTheCheckRefuses() {
		try {
			LicenseManager3.getInstance().isLicensed();
			fail("a licence check passed with no licence present");
		} catch (IllegalStateException expected) {
			assertEquals("No license manager has been started", expected.getMessage());
		}
	}
}
