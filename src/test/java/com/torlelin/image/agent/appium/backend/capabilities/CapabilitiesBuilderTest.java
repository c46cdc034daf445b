package com.torlelin.image.agent.appium.backend.capabilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CapabilitiesBuilderTest {

	@Test
	public void cloudAppPathGivesVersionedIdentifier() {
		AndroidCapabilities caps = new CapabilitiesBuilder().withAppPath("cloud:com.app/.Main").withAppVersion("1.2")
				.withNoReset(false).withFullReset(true).buildAndroid();
		assertEquals("cloud:com.app/.Main:1.2", caps.appPath.get());
		assertEquals("cloud: com.app/.Main:1.2", caps.buildAppIdentifier());
		assertTrue(caps.fullReset);
		assertFalse(caps.isSessionReusable());
	}

	@Test
	public void localAppJoinsPackageAndActivity() {
		AndroidCapabilities caps = new CapabilitiesBuilder().withAppPath("/tmp/app.apk").withAppVersion("1.2")
				.withPackageName("com.app").withActivityName(".Main").buildAndroid();
		assertEquals("/tmp/app.apk", caps.appPath.get());
		assertEquals("com.app/.Main", caps.buildAppIdentifier());
	}

	@Test
	public void noResetOverridesFullReset() {
		IosCapabilities caps = new CapabilitiesBuilder().withBundleId("com.app").withFullReset(true).buildIos();
		assertFalse(caps.fullReset);
		assertTrue(caps.isSessionReusable());
		assertTrue(caps.stopOnReset);
	}

	@Test
	public void keystoreReachesAndroidCapabilities() {
		AndroidCapabilities caps = new CapabilitiesBuilder().withPackageName("com.app")
				.withKeystore("/keys/release.jks", "storePass", "release", "keyPass").buildAndroid();
		assertTrue(caps.isUseKeystore());
		assertEquals("/keys/release.jks", caps.getKeystorePath());
		assertEquals("storePass", caps.getKeystorePassword());
		assertEquals("release", caps.getKeyAlias());
		assertEquals("keyPass", caps.getKeyPassword());
		assertFalse(new CapabilitiesBuilder().withPackageName("com.app").buildAndroid().isUseKeystore());
	}
}
