package com.torlelin.image.agent.blackberry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.torlelin.appconfig.AppConfiguration;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Installing an application through the loader. A shell script stands in for the loader, which
 * talks to the device.
 */
public class BlackBerryAgentLoaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void anInstallTheLoaderNeverReportsDoneFails() throws Exception {
		AppConfiguration.getDataDir();
		File loader = tmp.newFile("loader.sh");
		Files.write(loader.toPath(), "#!/bin/sh\necho Error: no device\n".getBytes(StandardCharsets.UTF_8));
		loader.setExecutable(true);
		File app = tmp.newFile("app.cod");
		BlackBerryAgentLoader bb = BlackBerryAgentLoader.getInstance();
		bb.init();
		File original = bb.loaderFile;
		bb.loaderFile = loader;
		try {
			RuntimeException e = assertThrows(RuntimeException.class, () -> bb.install("1", null, app.getAbsolutePath()));
			assertEquals("Failed to install " + app.getAbsolutePath(), e.getMessage());
		} finally {
			bb.loaderFile = original;
		}
	}
}
