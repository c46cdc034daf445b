package com.torlelin.device.instrumentation.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Instruments a small app made for the purpose as the command line does, in a working folder whose
 * bin/adb is laid out as README says: Debian's aapt, apktool and zipalign, and the stand-in key
 * tools in bin/adb/tags.
 */
public class AndroidInstrumentationTest {
	private static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
	private static final String JAVA_BIN = System.getProperty("java.home") + "/bin/";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File app;
	private File keystore;

	private String run(int status, String... command) throws Exception {
		Process process = new ProcessBuilder(command).directory(tmp.getRoot()).redirectErrorStream(true).start();
		String output = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
		assertEquals(output, status, process.waitFor());
		return output;
	}

	@Before
	public void layOut() throws Exception {
		File apt = tmp.newFolder("bin", "adb", "apt");
		File adb = apt.getParentFile();
		// outside macOS the program takes the tools' Windows names
		Files.createSymbolicLink(new File(apt, "aapt.exe").toPath(), Paths.get("/usr/bin/aapt"));
		Files.createSymbolicLink(new File(apt, "1.apk").toPath(), Paths.get(FRAMEWORK));
		new File(adb, "js").mkdir();
		Files.createSymbolicLink(new File(adb, "js/zipalign.exe").toPath(), Paths.get("/usr/bin/zipalign"));
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "brut.apktool.Main");
		List<String> libs = new ArrayList<>();
		for (File jar : new File("/usr/share/apktool").listFiles((dir, name) -> name.endsWith(".jar"))) {
			libs.add(jar.getAbsolutePath());
		}
		manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, String.join(" ", libs));
		new JarOutputStream(new FileOutputStream(new File(apt, "apktool.jar")), manifest).close();
		File classes = new File(sunex.security.tools.KeyTool.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		FileUtils.copyDirectory(new File(classes, "sunex"), new File(adb, "tags/sunex"));

		File manifestXml = tmp.newFile("AndroidManifest.xml");
		FileUtils.write(manifestXml, "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"com.agent.demo\">"
				+ "<uses-permission android:name=\"android.permission.INTERNET\"/><application><activity android:name=\".Main\"><intent-filter>"
				+ "<action android:name=\"android.intent.action.MAIN\"/><category android:name=\"android.intent.category.LAUNCHER\"/>"
				+ "</intent-filter></activity></application></manifest>", StandardCharsets.UTF_8);
		app = new File(tmp.getRoot(), "app.apk");
		run(0, "/usr/bin/aapt", "package", "-M", manifestXml.getPath(), "-I", FRAMEWORK, "-F", app.getPath());
		// the instrumentation service skeleton that the install ships: here the small app too
		FileUtils.copyFile(app, new File(adb, "service.zip"));
		keystore = new File(tmp.getRoot(), "agent.jks");
		run(0, JAVA_BIN + "keytool", "-genkeypair", "-storetype", "JKS", "-keystore", keystore.getPath(), "-storepass", "store-pass",
				"-keypass", "key-pass", "-alias", "agent", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=agent");
	}

	private String instrument(int status, String keypass, String alias, String... more) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList(JAVA_BIN + "java", "-cp", System.getProperty("java.class.path"), "-Djava.io.tmpdir=" + tmp.getRoot(),
				AndroidInstrumentation.class.getName(), "-keystore", keystore.getPath(), "-storepass", "store-pass", "-keypass", keypass,
				"-alias", alias, "-appApk", app.getPath(), "-outApk", new File(tmp.getRoot(), "out/signed.apk").getPath()));
		command.addAll(Arrays.asList(more));
		return run(status, command.toArray(new String[0]));
	}

	@Test
	public void instrumentedAppIsWrittenSigned() throws Exception {
		// a bundle path that already ends in the suffix is written as named
		File bundle = new File(tmp.getRoot(), "app.bundle.zip");
		assertTrue(instrument(0, "key-pass", "agent", "-bundleFile", bundle.getPath()).trim().endsWith("Success!"));
		assertTrue(bundle.isFile());

		File out = new File(tmp.getRoot(), "out");
		assertTrue(new File(out, "com.agent.demo.Main.2.properties").isFile());
		// the code signs with SHA1 and MD5withRSA, which the JDK no longer trusts by default
		File algorithms = tmp.newFile("algorithms.security");
		FileUtils.write(algorithms, "jdk.jar.disabledAlgorithms=\n", StandardCharsets.UTF_8);
		// the app and its instrumentation skeleton, both signed with the given key
		for (String apk : new String[] {"signed.apk", "a.com.agent.demo.Main.2.apk"}) {
			String verified = run(0, JAVA_BIN + "jarsigner", "-J-Djava.security.properties=" + algorithms, "-verify", "-verbose",
					"-certs", new File(out, apk).getPath());
			assertTrue(verified, verified.contains("jar verified.") && verified.contains("CN=agent"));
		}
	}

	@Test
	public void appWithSecurityModeDisabledIsWrittenAndLeavesNoWorkFolder() throws Exception {
		// the security mode classes that the install ships: here one empty class
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(tmp.getRoot(), "bin/adb/securityModeSmali.zip")))) {
			zip.putNextEntry(new ZipEntry("com/agent/Sec.smali"));
			zip.write(".class public Lcom/agent/Sec;\n.super Ljava/lang/Object;\n".getBytes(StandardCharsets.UTF_8));
		}
		// into an output folder that is there already
		tmp.newFolder("out");
		assertTrue(instrument(0, "key-pass", "agent", "-disableSecurityMode").trim().endsWith("Success!"));
		assertTrue(new File(tmp.getRoot(), "out/signed.apk").isFile());
		// the run's work folder in the program's temporary folder is removed
		assertArrayEquals(new String[0], new File(tmp.getRoot(), "AndroidInstrumentation").list());
	}

	@Test
	public void defaultKeystoreIsMadeOnFirstUse() throws Exception {
		// -defaultKeystore signs with the local keystore in place of the given one; a new machine has none yet
		assertTrue(instrument(0, "key-pass", "agent", "-defaultKeystore").trim().endsWith("Success!"));
		assertTrue(new File(tmp.getRoot(), "seetest/apk/local.keystore").isFile());
	}

	@Test
	public void wrongKeyPasswordIsRefused() throws Exception {
		String output = instrument(1, "other-pass", "agent");
		assertTrue(output, output.contains("The key alias or password is invalid."));
		assertTrue(!new File(tmp.getRoot(), "out").exists());
	}
}
