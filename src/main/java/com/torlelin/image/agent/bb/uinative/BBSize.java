package com.torlelin.image.agent.bb.uinative;

/** A field's size in the BlackBerry agent's dump. */
public class BBSize {

	public int width;
	public int height;
}
