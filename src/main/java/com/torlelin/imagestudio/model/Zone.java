package com.torlelin.imagestudio.model;

/**
 * The zones that element commands name by id ("NATIVE", "WEB"); the id is matched ignoring case.
 */
public enum Zone {
	NATIVE, WEB;

	/** True when the zone id names this zone. */
	public boolean is(String id) {
		return name().equalsIgnoreCase(id);
	}
}
