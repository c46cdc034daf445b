package com.torlelin.image.agent.cloudserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.torlelin.cloud.CloudServerAddressRegistry;
import com.torlelin.imagestudio.ConnectionSettings;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;

public class CloudServerSettingsStoreTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static String tmpDir;

	@BeforeClass
	public static void startAsTheProgramDoes() {
		// the settings file lives in the program's data folder, here a temporary one
		tmpDir = System.getProperty("java.io.tmpdir");
		System.setProperty("java.io.tmpdir", tmp.getRoot().getPath());
		ImageStudioConfiguration.initWithProgramName("agent-test");
	}

	@AfterClass
	public static void restoreTmpDir() {
		System.setProperty("java.io.tmpdir", tmpDir);
	}

	@Test
	public void storedServerIsReadBackAndRemovalKeepsAvailableServer() {
		new CloudServerSettingsStore().setConfiguration(new ConnectionSettings("https://ann:secret@cloud.example:8443?project=7"));

		CloudServerSettingsStore reread = new CloudServerSettingsStore();
		ConnectionSettings settings = reread.getConfiguration();
		assertEquals("cloud.example", settings.getHost());
		assertEquals(8443, settings.getPort());
		assertTrue(settings.isSecure());
		assertEquals("ann", settings.getUserName());
		assertEquals("7", settings.getLoginProjectId());
		assertEquals("https://cloud.example:8443", reread.getAvailableConfiguration().toString());
		assertEquals("cloud.example", CloudServerAddressRegistry.getInstance().getHost());
		assertEquals(8443, CloudServerAddressRegistry.getInstance().getPort());

		reread.removeConfiguration();
		CloudServerSettingsStore afterRemoval = new CloudServerSettingsStore();
		assertNull(afterRemoval.getConfiguration());
		assertEquals("cloud.example", afterRemoval.getAvailableConfiguration().getHost());
	}
}
