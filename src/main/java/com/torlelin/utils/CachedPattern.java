package com.torlelin.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A regular expression compiled once: asking again for the same text gives the same instance.
 */
public final class CachedPattern {
	private static final Map<String, CachedPattern> CACHE = new ConcurrentHashMap<>();

	private final Pattern pattern;

	private CachedPattern(String regex) {
		this.pattern = Pattern.compile(regex);
	}

	public static CachedPattern forPattern(String regex) {
		return CACHE.computeIfAbsent(regex, CachedPattern::new);
	}

	public static CachedPattern of(String regex) {
		return forPattern(regex);
	}

	public Pattern getPattern() {
		return pattern;
	}

	public Matcher matcher(CharSequence input) {
		return pattern.matcher(input);
	}

	@Override
	public String toString() {
		return pattern.pattern();
	}
}
