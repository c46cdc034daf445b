package com.torlelin.utils.concurrent;

/**
 * A span of time in milliseconds. {@link #now()} gives the current time as the span since the
 * epoch, so that a start point and a timeout can be compared.
 */
public final class Duration {
	public static final Duration ZERO = new Duration(0L);
	/**
	 * Stands for "no duration given": a receiver that sees it applies its own default.
	 */
	public static final Duration DEFAULT = new Duration(0L);

	private final long millis;

	private Duration(long millis) {
		this.millis = millis;
	}

	public static Duration of(long millis) {
		return new Duration(millis);
	}

	public static Duration ofMillis(long millis) {
		return new Duration(millis);
	}

	public static Duration ms(long millis) {
		return new Duration(millis);
	}

	public static Duration ofSeconds(long seconds) {
		return new Duration(seconds * 1000L);
	}

	public static Duration sec(long seconds) {
		return ofSeconds(seconds);
	}

	public static Duration ofDays(long days) {
		return new Duration(days * 24L * 60L * 60L * 1000L);
	}

	public static Duration day(long days) {
		return ofDays(days);
	}

	public static Duration now() {
		return new Duration(System.currentTimeMillis());
	}

	public long toMillis() {
		return millis;
	}

	public long ms() {
		return millis;
	}

	public long toNanos() {
		return millis * 1000000L;
	}

	public Duration times(long factor) {
		return new Duration(millis * factor);
	}

	public Duration adjustedBy(long deltaMillis) {
		return new Duration(millis + deltaMillis);
	}

	/**
	 * True once this span has passed since the given start point (see {@link #now()}).
	 */
	public boolean hasElapsedSince(Duration start) {
		return System.currentTimeMillis() - start.millis >= millis;
	}

	public boolean isExpiredAt(Duration start) {
		return hasElapsedSince(start);
	}

	public boolean hasAlreadyPassed(Duration start) {
		return hasElapsedSince(start);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Duration && ((Duration) o).millis == millis;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(millis);
	}

	@Override
	public String toString() {
		return millis + "ms";
	}
}
