package com.torlelin.imagestudio.documentation;

/**
 * One documented parameter of a command, and the value it is given when a step runs: each
 * step gets its own copy (clone) with the value set.
 */
public class StepInfo implements Cloneable {

	private final String name;
	private final String type;
	private final String description;
	private String value;

	public StepInfo(String name, String type, String description) {
		this.name = name;
		this.type = type;
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getDescription() {
		return description;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return name + "=" + value;
	}
}
