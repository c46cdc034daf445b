package com.torlelin.device;

/**
 * The class holds the gesture information needed in
 * order to perform a drag operation
 */
class DragGesture {
	/**
	 * The start point of the gesture
	 */
	private java.awt.Point start = null;

	/**
	 * The control point for calculating drag points
	 */
	private java.awt.Point controlPoint = null;

	/**
	 * The end point of the gesture
	 */
	private java.awt.Point end = null;

	/**
	 * A flag indicate whether the drag gesture should be inverted
	 */
	private boolean inverted = true;

	/**
	 * Creates a new DragGesture with all of the arguments
	 * 
	 * @param start
	 *            start point of the gesture
	 * @param end
	 *            end point of the gesture
	 * @param inverted
	 *            whether the gesture should be inverted
	 */
	public DragGesture(java.awt.Point start, java.awt.Point end,
			boolean inverted) {

		// start and end must not be null. The control point mirrors end's y across start and keeps
		// start.x. For example, start (100,500) and end (100,200) give (100,800).
		this.start = start;
		this.end = end;

		// create the control point based on the start and end points
		this.controlPoint = new java.awt.Point(start.x, 2 * start.y - end.y);

		this.inverted = inverted;
	}

	public java.awt.Point getStart() {
		return start;
	}

	public java.awt.Point getEnd() {
		return end;
	}

	public java.awt.Point getControlPoint() {
		return controlPoint;
	}

	public boolean isInverted() {
		return inverted;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Shows only the start point, as doubles, for example [100.0,500.0].
		return "[" + start.getX() + "," + start.getY() + "]";
	}
}
