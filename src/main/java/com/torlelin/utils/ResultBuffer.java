package com.torlelin.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * A text result that other threads fill in. It holds its own text ({@link #set}) or a row of
 * pieces: plain text ({@link #append}) and place holders ({@link #wrap}) whose text is set later,
 * for example a web dump whose missing chunks arrive in the background. {@link #toString()} joins
 * the pieces as they stand.
 */
public class ResultBuffer {

	private String value;
	private final List<Object> parts = new ArrayList<Object>();

	public ResultBuffer() {
	}

	public ResultBuffer(String value) {
		this.value = value;
	}

	/** Replaces the whole content with the given text. */
	public synchronized void set(String value) {
		parts.clear();
		this.value = value;
	}

	/** Appends text[start, end). */
	public synchronized ResultBuffer append(String text, int start, int end) {
		moveValueToParts();
		parts.add(text.substring(start, end));
		return this;
	}

	public synchronized ResultBuffer append(String text) {
		return append(text, 0, text.length());
	}

	/**
	 * Appends a place holder that shows the given text until its content is set, and returns it.
	 */
	public synchronized ResultBuffer wrap(String placeholder) {
		moveValueToParts();
		ResultBuffer part = new ResultBuffer(placeholder);
		parts.add(part);
		return part;
	}

	private void moveValueToParts() {
		if (value != null) {
			parts.add(value);
			value = null;
		}
	}

	@Override
	public synchronized String toString() {
		if (parts.isEmpty()) {
			return value;
		}
		StringBuilder sb = new StringBuilder();
		for (Object part : parts) {
			String text = part.toString();
			if (text != null) {
				sb.append(text);
			}
		}
		return sb.toString();
	}
}
