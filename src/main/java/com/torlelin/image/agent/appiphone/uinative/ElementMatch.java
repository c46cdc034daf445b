/*
 * One located element: its rectangle, raw result index and window flag.
 */
package com.torlelin.image.agent.appiphone.uinative;

import java.awt.Rectangle;

public final class ElementMatch{
	public Rectangle rec = null;
	public int index = -1;
	public boolean matchedWindow;
}
