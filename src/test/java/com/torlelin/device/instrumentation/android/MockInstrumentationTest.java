package com.torlelin.device.instrumentation.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Mock instrumentations applied to a decoded app folder, with the mock classes taken from bin/adb of the working folder. */
public class MockInstrumentationTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private String userDir;
	private File app;

	@Before
	public void decodedApp() throws Exception {
		userDir = System.getProperty("user.dir");
		System.setProperty("user.dir", tmp.getRoot().getAbsolutePath());
		app = tmp.newFolder("app");
		write("AndroidManifest.xml", "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"com.agent.test\">"
				+ "<application android:label=\"agent-test\"/></manifest>");
	}

	@After
	public void restoreUserDir() {
		System.setProperty("user.dir", userDir);
	}

	private File write(String path, String content) throws Exception {
		File file = new File(app, path);
		FileUtils.write(file, content, StandardCharsets.UTF_8);
		return file;
	}

	private void mockArchive(String name, String entry) throws Exception {
		File archive = new File(tmp.getRoot(), "bin/adb/" + name);
		archive.getParentFile().mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
			zip.putNextEntry(new ZipEntry(entry));
			zip.write(".class public Lcom/mock/X;".getBytes(StandardCharsets.UTF_8));
		}
	}

	private String read(String path) throws Exception {
		return FileUtils.readFileToString(new File(app, path), StandardCharsets.UTF_8);
	}

	/** Camera: the app's camera calls go to the mock (support library aside), the manifest gets the receiver and storage permission, the mock classes are unpacked. */
	@Test
	public void cameraCallsGoToTheMock() throws Exception {
		write("smali/com/agent/test/Main.smali", "invoke-static {}, Landroid/hardware/Camera;->open()Landroid/hardware/Camera;");
		write("smali_classes2/android/support/Cam.smali", "const-class v0, Landroid/hardware/Camera;");
		mockArchive("camera_mock.zip", "com/mock/Camera.smali");

		new CameraInstrumentation(app).invoke();

		assertEquals("invoke-static {}, Lcom/mock/Camera;->open()Lcom/mock/Camera;", read("smali/com/agent/test/Main.smali"));
		assertEquals("const-class v0, Landroid/hardware/Camera;", read("smali_classes2/android/support/Cam.smali"));
		String manifest = read("AndroidManifest.xml");
		assertTrue(manifest, manifest.contains("<uses-permission android:name=\"android.permission.WRITE_EXTERNAL_STORAGE\""));
		assertTrue(manifest, manifest.replaceAll("\\s", "").contains("<receiverandroid:exported=\"true\"android:name=\"com.mock.ImR\">"
				+ "<intent-filter><actionandroid:name=\"com.agent.test.mcip.ir\"/></intent-filter></receiver>"));
		assertTrue(new File(app, "smali/com/mock/Camera.smali").isFile());
	}

	/** Fingerprint: the fetched system service becomes the mock factory's instance, the receiver is declared, the mock classes are unpacked. */
	@Test
	public void fingerprintServiceComesFromTheMockFactory() throws Exception {
		write("smali/com/agent/test/Login.smali", "const-class v1, Landroid/hardware/fingerprint/FingerprintManager;\n"
				+ "invoke-virtual {p0, v1}, Landroid/content/Context;->getSystemService(Ljava/lang/Class;)Ljava/lang/Object;\n"
				+ "move-result-object v0\n"
				+ "check-cast v0, Landroid/hardware/fingerprint/FingerprintManager;\n"
				+ "return-object v0");
		mockArchive("fingerprint_mock.zip", "com/mock/FingerprintManager.smali");

		new FingerprintInstrumentation(app, true).invoke();

		assertEquals("const-class v1, Lcom/mock/FingerprintManager;\n"
				+ "invoke-static {p0}, Lcom/mock/FingerprintFactory;->getInstance(Landroid/content/Context;)Lcom/mock/FingerprintManager;\n"
				+ "move-result-object v0\n"
				+ "check-cast v0, Lcom/mock/FingerprintManager;\n"
				+ "return-object v0", read("smali/com/agent/test/Login.smali"));
		assertTrue(read("AndroidManifest.xml").contains("com.agent.test.fpip.ir"));
		assertTrue(new File(app, "smali/com/mock/FingerprintManager.smali").isFile());
	}
}
