package com.torlelin.device;

/**
 * Empty class holding no state, with only a no-argument constructor.
 */
public class Placeholder {

	public Placeholder() {
	}

}
