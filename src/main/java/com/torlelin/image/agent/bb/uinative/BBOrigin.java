package com.torlelin.image.agent.bb.uinative;

/** A field's position, relative to its parent field, in the BlackBerry agent's dump. */
public class BBOrigin {

	public int x;
	public int y;
}
