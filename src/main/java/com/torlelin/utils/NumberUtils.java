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
