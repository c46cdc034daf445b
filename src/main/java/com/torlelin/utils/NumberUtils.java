package com.torlelin.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Number helpers
 */
public class NumberUtils {
	private static final Pattern DIGITS = Pattern.compile("\\d+");

	/**
	 * The groups of digits in the text, in order: "12.4.1" gives {12, 4, 1}; null or no digits
	 * give an empty array.
	 */
	public static int[] parseNumbers(String text) {
		List<Integer> numbers = new ArrayList<>();
		if (text != null) {
			Matcher m = DIGITS.matcher(text);
			while (m.find()) {
				numbers.add(Integer.parseInt(m.group()));
			}
		}
		int[] result = new int[numbers.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = numbers.get(i);
		}
		return result;
	}

	/**
	 * A dotted version as its numbers: "11.2.1" gives {11, 2, 1}
	 */
	public static int[] parseVersion(String version) {
		return parseNumbers(version);
	}

	public static int[] parseVersionParts(String version) {
		return parseNumbers(version);
	}

	/**
	 * The major number of a dotted version: "11.2.1" gives 11; a version without numbers gives 0.
	 */
	public static int toMajorVersion(String version) {
		int[] numbers = parseNumbers(version);
		return numbers.length == 0 ? 0 : numbers[0];
	}

	/**
	 * Whether the version is the minimum or later, number by number: "11.0.1" is at least "11.0",
	 * "9.3" is not at least "11.0". A missing number counts as 0; a null version is never at least.
	 */
	public static boolean isVersionAtLeast(String version, String minimum) {
		if (version == null) {
			return false;
		}
		int[] v = parseNumbers(version);
		int[] min = parseNumbers(minimum);
		for (int i = 0; i < Math.max(v.length, min.length); i++) {
			int a = i < v.length ? v[i] : 0;
			int b = i < min.length ? min[i] : 0;
			if (a != b) {
				return a > b;
			}
		}
		return true;
	}

	/** Whether the version meets the required one, as isVersionAtLeast: "10.9.2" matches "10.9". */
	public static boolean matchesVersion(String version, String required) {
		return isVersionAtLeast(version, required);
	}

	/**
	 * Compares two dotted versions number by number: 1 when the first is later, -1 when it is
	 * earlier, 0 when they are equal ("2.1" and "2.1.0" are equal). A null version counts as
	 * earlier than any other.
	 */
	public static int compareVersions(String version, String other) {
		if (version == null || other == null) {
			return version == other ? 0 : (version == null ? -1 : 1);
		}
		int[] v = parseNumbers(version);
		int[] o = parseNumbers(other);
		for (int i = 0; i < Math.max(v.length, o.length); i++) {
			int a = i < v.length ? v[i] : 0;
			int b = i < o.length ? o[i] : 0;
			if (a != b) {
				return a > b ? 1 : -1;
			}
		}
		return 0;
	}

	/**
	 * Whether the version is of the given release: "7.1.2" matches 7.0 (the major number only,
	 * for a whole number) and 7.1 (major and minor number otherwise). A null version never matches.
	 */
	public static boolean versionMatches(String version, double release) {
		int[] v = parseNumbers(version);
		if (v.length == 0) {
			return false;
		}
		int major = (int) release;
		if (isEqual(release, major)) {
			return v[0] == major;
		}
		int[] r = parseNumbers(String.valueOf(release));
		return v[0] == r[0] && v.length > 1 && r.length > 1 && v[1] == r[1];
	}

	public static boolean isAtLeast(double value, double minimum) {
		return value >= minimum || isEqual(value, minimum);
	}

	/**
	 * Equal up to rounding errors
	 */
	public static boolean isEqual(double a, double b) {
		return Math.abs(a - b) < 1e-9;
	}
}
