package com.torlelin.device.instrumentation.android;

import java.io.File;
import java.io.IOException;

/**
 * Disables the application's security mode in a decoded APK directory by unpacking the smali
 * classes of bin/adb/securityModeSmali.zip into its smali folder; fails plainly when the archive
 * is missing.
 */
public class SecurityModeInstrumenter {

	public static void instrumentDirectory(File decodedDir) throws IOException {
		File zip = InstrumentationUtils.getSecurityModeSmaliZip();
		if (!zip.isFile()) {
			throw new IOException("Security mode archive not found: " + zip.getAbsolutePath());
		}
		com.torlelin.utils.FileUtils.unzip(zip, new File(decodedDir, "smali"), true);
	}
}
