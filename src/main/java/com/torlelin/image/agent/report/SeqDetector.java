/*
 * SeqDetector reports when a fixed sequence of items arrives in order, fed one item at a time. Its
 * main method marks runs of repeated "find" commands. It encodes each command as a short code,
 * finds the runs with a regex, and wraps each run in startGroup/endGroup markers.
 */
package com.torlelin.image.agent.report;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.Range;

public class SeqDetector<T> {

	private List<T> sequence = Lists.newArrayList();
	private List<T> matched = Lists.newArrayList();

	private SeqDetector(T... t) {
		sequence = Arrays.asList(t);
	}

	public static <T> SeqDetector<T> of(T... t) {
		return new SeqDetector<T>(t);
	}

	/**
	 * A mismatch clears any partial match, and the item is then retried as the start of a new one;
	 * e.g. with sequence a,b the input a,a,b returns true on b, after which progress resets.
	 */
	boolean add(T t) {
		if (!t.equals(sequence.get(matched.size()))) {
			matched.clear();
		}
		if (t.equals(sequence.get(matched.size()))) {
			matched.add(t);
			if (sequence.size() == matched.size()) {
				matched.clear();
				return true;
			}
		}
		return false;
	}

	public int getSequenceLength() {
		return sequence.size();
	}

	/**
	 * A command absent from this map is encoded as "null'".
	 */
	static Map<String, String> codes = new ImmutableMap.Builder<String, String>().put("find", "1").put("context", "2")
			.put("startActivity", "3").build();

	private static String encode(List<String> textCommands) {
		// Each command becomes its code followed by an apostrophe, e.g. find,context gives "1'2'".
		return textCommands.stream().map(c -> codes.get(c) + "'").collect(Collectors.joining());
	}

	public static void main(String... args) {
		ArrayList<String> node = new ArrayList<String>(
				java.util.Arrays.asList("find", "find", "find", "context", "find", "startActivity", "find", "find"));
		String text = encode(node);
		// The pattern "(1'){2,}" matches runs of two or more consecutive find commands.
		Matcher matcher = Pattern.compile(String.format("(%s){2,}", encode(Arrays.asList("find")))).matcher(text);
		List<Range<Integer>> ranges = new ArrayList<>();
		while (matcher.find()) {
			// Counting apostrophes converts character offsets back to command indexes: in
			// "1'1'1'2'1'3'1'1'" the matches give ranges [0,2] and [6,7].
			int start = StringUtils.countMatches(text.substring(0, matcher.start()), "'");
			int end = StringUtils.countMatches(text.substring(0, matcher.end() - 1), "'");
			ranges.add(Range.between(Integer.valueOf(start), Integer.valueOf(end)));
		}
		// Ranges are processed from last to first, with endGroup placed before startGroup, so
		// insertions never shift the indexes still to be used.
		for (int i = ranges.size() - 1; i >= 0; i--) {
			Range<Integer> range = ranges.get(i);
			node.add(range.getMaximum() + 1, "endGroup");
			node.add(range.getMinimum(), "startGroup");
		}
	}
}
