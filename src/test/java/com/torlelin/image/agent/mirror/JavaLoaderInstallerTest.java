package com.torlelin.image.agent.mirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Loading an application onto a BlackBerry device. A shell script stands in for the loader, which
 * talks to the device.
 */
public class JavaLoaderInstallerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aLoadTheLoaderNeverReportsDoneFails() throws Exception {
		File loader = tmp.newFile("loader.sh");
		Files.write(loader.toPath(), "#!/bin/sh\necho Error: no device\n".getBytes(StandardCharsets.UTF_8));
		loader.setExecutable(true);
		File app = tmp.newFile("app.jad");
		JavaLoaderInstaller installer = JavaLoaderInstaller.getInstance();
		installer.init();
		File original = installer.loaderFile;
		installer.loaderFile = loader;
		try {
			RuntimeException e = assertThrows(RuntimeException.class, () -> installer.runLoader("2100000A", null, app.getAbsolutePath()));
			assertEquals("Failed to install " + app.getAbsolutePath(), e.getMessage());
		} finally {
			installer.loaderFile = original;
		}
	}
}
