package com.torlelin.image.agent.appiphone.uinative;

import java.awt.Rectangle;

/**
 * matchIndex stays -1 until a caller assigns it.
 */
public class RectMatcher {
	public Rectangle rec = null;
	public int matchIndex = -1;
	public boolean matched;

	/**
	 * Return true if rect is in the frame rectangle on delta, otherwise return false.
	 * 
	 * @param rect
	 *            - rectangle to check
	 * @param delta
	 *            - allowed distance
	 * @return true if rect is in this rectangle on delta
	 */
	public boolean isWithinTolerance(Rectangle rect, int delta) {
		if (rec == null || rect == null) {
			return false;
		}
		// Each of x, y, width and height may differ by at most delta, inclusive. With delta 1,
		// (10,10,50,50) matches (11,9,51,50) but not (12,10,50,50).
		return Math.abs(rec.x - rect.x) <= delta && Math.abs(rec.y - rect.y) <= delta && Math.abs(rec.width - rect.width) <= delta
				&& Math.abs(rec.height - rect.height) <= delta;
	}

	/**
	 * Return true if rect is in the frame rectangle on 1 delta, otherwise return false.
	 *
	 * @param rect
	 *            - rectangle to check
	 * @return true if rect is in this rectangle on delta=1
	 */
	public boolean matches(Rectangle rect) {
		return isWithinTolerance(rect, 1);
	}

}
