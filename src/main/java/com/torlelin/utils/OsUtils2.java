package com.torlelin.utils;

import org.apache.commons.lang3.SystemUtils;

/**
 * The operating system the program runs on.
 */
public final class OsUtils2 {
	private OsUtils2() {
	}

	public static boolean isMacOs() {
		return SystemUtils.IS_OS_MAC;
	}

	public static boolean isNotMacOs() {
		return !isMacOs();
	}

	public static boolean isNonWindows() {
		return !SystemUtils.IS_OS_WINDOWS;
	}
}
