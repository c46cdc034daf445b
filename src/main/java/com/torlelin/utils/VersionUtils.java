package com.torlelin.utils;

/**
 * Comparison of dotted version strings such as "10.3.1" or "11.6.512".
 */
public final class VersionUtils {

	private VersionUtils() {
	}

	/**
	 * Whether version is minimum or later, comparing the dotted parts as numbers ("10.10" is later
	 * than "10.9"); missing parts count as 0 and each part's leading digits are used ("3b" is 3).
	 * A null or empty version gives false.
	 */
	public static boolean isAtLeast(String version, String minimum) {
		if (version == null || version.trim().isEmpty()) {
			return false;
		}
		String[] a = version.trim().split("\\.");
		String[] b = minimum.trim().split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			long x = i < a.length ? leadingNumber(a[i]) : 0;
			long y = i < b.length ? leadingNumber(b[i]) : 0;
			if (x != y) {
				return x > y;
			}
		}
		return true;
	}

	/**
	 * Whether version is min or later and no later than max, where max is compared by as many
	 * parts as it has: "9.4.2" lies between "0.0" and "9.4". A null or empty version gives false.
	 */
	public static boolean isBetween(String version, String min, String max) {
		if (!isAtLeast(version, min)) {
			return false;
		}
		String[] a = version.trim().split("\\.");
		int parts = max.trim().split("\\.").length;
		StringBuilder head = new StringBuilder();
		for (int i = 0; i < Math.min(parts, a.length); i++) {
			head.append(i == 0 ? "" : ".").append(a[i]);
		}
		return isAtLeast(max, head.toString());
	}

	private static long leadingNumber(String part) {
		int end = 0;
		while (end < part.length() && end < 18 && Character.isDigit(part.charAt(end))) {
			end++;
		}
		return end == 0 ? 0 : Long.parseLong(part.substring(0, end));
	}
}
