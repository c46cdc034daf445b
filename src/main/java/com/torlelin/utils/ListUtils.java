package com.torlelin.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * List helpers.
 */
public final class ListUtils {
	private ListUtils() {
	}

	public static <T> List<T> collectToList(Stream<T> stream) {
		return stream.collect(Collectors.toList());
	}

	/**
	 * A read-only copy of the items, in order.
	 */
	public static <T> List<T> toUnmodifiableList(Iterable<T> items) {
		List<T> list = new ArrayList<>();
		items.forEach(list::add);
		return Collections.unmodifiableList(list);
	}
}
