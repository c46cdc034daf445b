package com.torlelin.utils;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.sun.jna.Platform;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinReg;

/**
 * Reads the Windows registry. The root key is given by its handle value, e.g. 0x80000002
 * (-2147483646) for HKEY_LOCAL_MACHINE. On other platforms the reads throw
 * IllegalAccessException, which callers treat as "registry not readable".
 */
public final class WindowsRegistry {

	private WindowsRegistry() {
	}

	/**
	 * The names of the subkeys of key, empty when the key does not exist.
	 */
	public static List<String> readStringSubKeys(int hkey, String key)
			throws IllegalAccessException, InvocationTargetException {
		checkPlatform();
		WinReg.HKEY root = new WinReg.HKEY(hkey);
		String path = trim(key);
		if (!Advapi32Util.registryKeyExists(root, path)) {
			return new ArrayList<>();
		}
		try {
			return new ArrayList<>(Arrays.asList(Advapi32Util.registryGetKeys(root, path)));
		} catch (Win32Exception e) {
			throw new InvocationTargetException(e, "Could not list the subkeys of " + key);
		}
	}

	/**
	 * The string value valueName of key, null when the key or the value does not exist.
	 */
	public static String readString(int hkey, String key, String valueName)
			throws IllegalAccessException, InvocationTargetException {
		checkPlatform();
		WinReg.HKEY root = new WinReg.HKEY(hkey);
		String path = trim(key);
		if (!Advapi32Util.registryValueExists(root, path, valueName)) {
			return null;
		}
		try {
			return Advapi32Util.registryGetStringValue(root, path, valueName);
		} catch (Win32Exception e) {
			throw new InvocationTargetException(e, "Could not read " + key + '\\' + valueName);
		}
	}

	private static void checkPlatform() throws IllegalAccessException {
		if (!Platform.isWindows()) {
			throw new IllegalAccessException("The Windows registry is not available on " + System.getProperty("os.name"));
		}
	}

	/** Drops trailing backslashes, e.g. "SOFTWARE\\Uninstall\\" becomes "SOFTWARE\\Uninstall". */
	private static String trim(String key) {
		String path = key;
		while (path.endsWith("\\")) {
			path = path.substring(0, path.length() - 1);
		}
		return path;
	}
}
