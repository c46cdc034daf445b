package com.torlelin.device.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.torlelin.device.AppInfo;
import com.torlelin.device.AppInstallInfo;
import com.torlelin.image.agent.InternalException;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;

/** The install of an app on an Android device, as the adb commands the shell is given. */
public class ApkInstallerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void configured() {
		ImageStudioConfiguration.initWithProgramName("agent-test");
	}

	/** Records each command as adb gets it (blank words dropped) and answers install with the given reply. */
	static class Shell implements AndroidShellService {
		final List<String> commands = new ArrayList<>();
		final String installReply;

		Shell(String installReply) {
			this.installReply = installReply;
		}

		@Override
		public String adbShell(long timeoutMs, IADBCommand adbCommand, String... params) {
			String command = Arrays.stream(adbCommand.generateCommand(params)).map(String::trim)
					.filter(s -> !s.isEmpty()).collect(Collectors.joining(" "));
			commands.add(command);
			return command.startsWith("install") ? installReply : "Success";
		}

		@Override
		public String pushToDevice(String path) {
			return "/data/local/tmp/" + new File(path).getName();
		}

		@Override
		public void copyFile(File input, File output) {
		}
	}

	private AppInstallInfo app(boolean withSkeleton) throws Exception {
		AppInstallInfo app = new AppInstallInfo();
		app.setFile(tmp.newFile("app.apk"));
		if (withSkeleton) {
			tmp.newFile("a.app.apk");
		}
		app.setPackageName("com.agent.test");
		app.setVersionName("1.0");
		return app;
	}

	/** Keeping data: the old app and its instrumentation package go, the instrumentation then the app are installed over with -d -r. */
	@Test
	public void installsSkeletonThenApp() throws Exception {
		Shell shell = new Shell("Success");
		AppInfo info = new ApkInstaller(shell, app(true), false, true, 0, null, null, true).installAndDescribe();

		assertEquals(Arrays.asList("shell pm uninstall com.agent.test.test",
				"shell pm uninstall -k com.agent.test",
				"install -g -d -r /data/local/tmp/a.app.apk",
				"install -g -d -r /data/local/tmp/app.apk"), shell.commands);
		assertEquals("com.agent.test", info.getPackageName());
		assertEquals("1.0", info.getVersion());
	}

	/** A refused install is tried once more after a fresh uninstall, then fails with the device's reason. */
	@Test
	public void refusedInstallRetriesOnceThenFails() throws Exception {
		Shell shell = new Shell("Failure [INSTALL_FAILED_VERSION_DOWNGRADE]");
		try {
			new ApkInstaller(shell, app(false), false, false, 0, null, 1000L, false).installAndDescribe();
			fail("a refused install must fail");
		} catch (InternalException e) {
			assertTrue(e.getMessage(), e.getMessage().endsWith(
					"INSTALL_FAILED_VERSION_DOWNGRADE. Version downgrade is allowed on debuggable packages only."));
		}
		assertEquals(Arrays.asList("shell pm uninstall com.agent.test", "install /data/local/tmp/app.apk",
				"shell pm uninstall com.agent.test", "install /data/local/tmp/app.apk"), shell.commands);
	}
}
