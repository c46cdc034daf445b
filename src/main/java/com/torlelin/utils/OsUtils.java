package com.torlelin.utils;

import com.sun.management.OperatingSystemMXBean;

import org.apache.commons.lang3.SystemUtils;

import java.io.File;
import java.lang.management.ManagementFactory;

public class OsUtils {
	/**
	 * One MiB, 1048576 bytes.
	 */
	public static final int BYTES_PER_MB = 1024 * 1024;	
	
	public static int totalMemoryMb() {
		// Requires the bean to be the com.sun.management type, or the cast throws.
		OperatingSystemMXBean osmxb = (OperatingSystemMXBean)ManagementFactory.getOperatingSystemMXBean();
		return (int)(osmxb.getTotalPhysicalMemorySize() / BYTES_PER_MB);
	}
	
	public static int freeMemoryMb() {
		OperatingSystemMXBean osmxb = (OperatingSystemMXBean)ManagementFactory.getOperatingSystemMXBean();
		return (int)(osmxb.getFreePhysicalMemorySize() / BYTES_PER_MB);
	}
	
	public static long freeSpaceMb(File path) {
		// Integer division truncates: 1.5 MB of free space reports as 1.
		return (int)(path.getFreeSpace() / BYTES_PER_MB);
	}
	
	public static boolean isWindows() {
		return SystemUtils.IS_OS_WINDOWS;
	}
	
	/**
	 * Unix-like hosts, macOS and Linux included.
	 */
	public static boolean isUnix() {
		return SystemUtils.IS_OS_UNIX;
	}
	
	public static boolean isMac() {
		return SystemUtils.IS_OS_MAC;
	}
	
	/**
	 * On macOS the native screenshots are redrawn into RGB before they are published.
	 */
	public static boolean isColorConversionRequired() {
		return isMac();
	}
	
	/**
	 * On macOS adb is started through ProcessBuilder; elsewhere through Runtime.exec.
	 */
	public static boolean shouldUseProcessBuilder() {
		return isMac();
	}
	
	/**
	 * Off macOS the provisioning profiles are the numbered ones that the program stores, as there is
	 * no local provisioning profiles folder.
	 */
	public static boolean useSharedProfiles() {
		return !isMac();
	}
	
	/**
	 * On Windows the popup trigger comes with the release, so a right button press opens the popup.
	 */
	public static boolean usesRightButtonPopup() {
		return isWindows();
	}
	
	/**
	 * The iOS screen socket gets no-delay and a large receive buffer off macOS.
	 */
	public static boolean isSocketTuningEnabled() {
		return !isMac();
	}
	
	public static void main(String[] args) {
		System.out.println("free/total=" + freeMemoryMb() + "/" + totalMemoryMb());
	}
}
