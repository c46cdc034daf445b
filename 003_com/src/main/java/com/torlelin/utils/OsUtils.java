package com.torlelin.utils;

import com.sun.management.OperatingSystemMXBean;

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
	
	public static void main(String[] args) {
		System.out.println("free/total=" + freeMemoryMb() + "/" + totalMemoryMb());
	}
}
