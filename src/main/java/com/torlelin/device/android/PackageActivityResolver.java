/*
 * Produces a "package/activity" string for an app by reading optional signing settings from a
 * directory, preparing the app, and then installing and describing it through ApkInstaller.
 */
package com.torlelin.device.android;

import com.torlelin.device.DeviceApplication;
import com.torlelin.device.AppInfo;
import com.torlelin.device.instrumentation.android.KeystoreConfig;
import com.torlelin.image.agent.InternalException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

public abstract class PackageActivityResolver {

	public String resolveActivity(AndroidShellService service, DeviceApplication app, boolean shouldLaunch, boolean launchAppIf, String instrumentationProjectDir) {
		KeystoreConfig instr = null;
		try {
			// Without an instrumentation directory the installer receives a null keystore config.
			if (instrumentationProjectDir!=null) {
				 instr = readInstrumentation(instrumentationProjectDir);
			}
		} catch (Exception e) {
			throw new InternalException(e, "Failed to read keystore from directory", "OPERATION_FAILURE");
		}
		try {
			app.prepare();
		} catch (Exception e) {
			
		}
		ApkInstaller installer = new ApkInstaller(service, app, shouldLaunch,launchAppIf , 0, instr, null, false);
		AppInfo pak = installer.installAndDescribe();
		return pak.getPackageName()+"/"+pak.getActivityName();
	}

	/**
	 * Expects dir to hold a keystore file named fl and a text file pm whose first three lines are,
	 * in order, the name, the alias and the store password; fewer lines throw
	 * IndexOutOfBoundsException.
	 */
	public KeystoreConfig readInstrumentation(String dir) throws IOException {
		String keystoreName= new File(dir,"fl").getCanonicalPath();
		List<String> lines = Files.readAllLines(new File(dir,"pm").toPath());
		String name =lines.get(0);
		String alias=lines.get(1);
		String storePass=lines.get(2);
		
		return new KeystoreConfig(keystoreName, name, alias, storePass);
	}

}
