package com.torlelin.logging;

import java.util.Objects;

/**
 * A logging category: a tag, class name or package name that logging can be enabled or disabled
 * for. Two categories with the same name are equal.
 */
public final class LogCategory {
	private final String name;

	public LogCategory(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof LogCategory && Objects.equals(name, ((LogCategory) o).name);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(name);
	}

	@Override
	public String toString() {
		return name;
	}
}
