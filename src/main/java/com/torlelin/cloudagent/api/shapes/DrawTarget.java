package com.torlelin.cloudagent.api.shapes;

import java.awt.Color;
import java.awt.Point;

/** A target sight centred on a point. */
public class DrawTarget extends DrawShape {
	private static final long serialVersionUID = 1L;

	private final Point point;

	public DrawTarget(Color color, Point point) {
		super(color);
		this.point = point;
	}

	public Point getPoint() {
		return point;
	}

	@Override
	public String toString() {
		return "target " + point + " color " + getColor();
	}
}
