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
}
