/*
 * Sets jna.library.path when it is missing or empty, then logs that path and other runtime path
 * settings.
 */
package com.torlelin.utils;

import java.io.File;

import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;

public class NativeLibraryPathSetup {
	private static Logger _log = Logger.getLogger(NativeLibraryPathSetup.class);
	
	public static void check() {
		String jnaLibraryPath = System.getProperty("jna.library.path");
		// An existing non-empty value is left unchanged and only logged.
		if ((null == jnaLibraryPath) || jnaLibraryPath.isEmpty()) {
			String current = System.getProperty("user.dir");
			File bf = new File(current);
			String nativelibPaths;
			if (SystemUtils.IS_OS_MAC_OSX) {
				nativelibPaths = bf.getAbsolutePath() + "/bin/native/darwin/";
			} else {
				// Non-macOS systems get the Windows-style win32-x86 native folder.
				nativelibPaths = bf.getAbsolutePath() + "\\bin\\native\\win32-x86\\";
			}
			// The OCR library folder under user.dir/bin is appended after the platform folder,
			// separated by File.pathSeparator.
			jnaLibraryPath = nativelibPaths+File.pathSeparator+
					bf.getAbsolutePath() + "/bin/ocr/lib/";

			System.setProperty("jna.library.path", jnaLibraryPath);
			jnaLibraryPath = System.getProperty("jna.library.path");
		} 
		// Each ";" is replaced with a newline and tab so Windows path entries print one per line.
		_log.info("jna.library.path is set to " + jnaLibraryPath.replaceAll(";", "\n\t"));
		
		_log.info("classpath is  " + System.getProperty("java.class.path"));
		_log.info("java.library.path is  " + System.getProperty("java.library.path"));
		_log.info("java.home is  " + System.getProperty("java.home"));
		if (SystemUtils.IS_OS_MAC_OSX) {
			_log.info("DYLD_LIBRARY_PATH is  " + System.getenv("DYLD_LIBRARY_PATH"));
		} else {
			_log.info("PATH is  " + System.getenv("PATH"));	
		}
	}
}
