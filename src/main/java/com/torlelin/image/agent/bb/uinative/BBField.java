package com.torlelin.image.agent.bb.uinative;

import java.awt.Point;

/**
 * One field of the BlackBerry agent's UI dump, read from JSON, with its sub fields. Origins are
 * relative to the parent field; poplateScroll works out each field's place on the screen.
 */
public class BBField {

	public String clazz;
	public String label;
	public String text;
	public String[] options;
	public boolean isChecked;
	public BBOrigin origin;
	public BBSize size;
	public BBField[] SubElements;

	private transient Point screenOrigin;

	/**
	 * Sets this field's screen position from its parent's (x, y) and passes it on to the sub
	 * fields.
	 */
	public void poplateScroll(int x, int y) {
		screenOrigin = origin == null ? new Point(x, y) : new Point(x + origin.x, y + origin.y);
		if (SubElements != null) {
			for (BBField sub : SubElements) {
				if (sub != null) {
					sub.poplateScroll(screenOrigin.x, screenOrigin.y);
				}
			}
		}
	}

	/** The field's position on the screen; before poplateScroll, its origin as given. */
	public Point getScreenOrigin() {
		if (screenOrigin != null) {
			return screenOrigin;
		}
		return origin == null ? new Point(0, 0) : new Point(origin.x, origin.y);
	}
}
