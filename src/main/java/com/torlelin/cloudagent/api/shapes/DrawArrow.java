package com.torlelin.cloudagent.api.shapes;

import java.awt.Color;
import java.awt.Point;

/** An arrow from one point to another; a null line width leaves the agent's default. */
public class DrawArrow extends DrawShape {
	private static final long serialVersionUID = 1L;

	private final Point from;
	private final Point to;
	private final Integer lineWidth;

	public DrawArrow(Color color, Point from, Point to, Integer lineWidth) {
		super(color);
		this.from = from;
		this.to = to;
		this.lineWidth = lineWidth;
	}

	public Point getFrom() {
		return from;
	}

	public Point getTo() {
		return to;
	}

	public Integer getLineWidth() {
		return lineWidth;
	}

	@Override
	public String toString() {
		return "arrow " + from + " to " + to + " width " + lineWidth + " color " + getColor();
	}
}
