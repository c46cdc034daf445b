package com.torlelin.cloudagent.api.shapes;

import java.awt.Color;
import java.awt.Point;

/** A dot of the given weight (diameter in pixels). */
public class DrawPoint extends DrawShape {
	private static final long serialVersionUID = 1L;

	private final Point point;
	private final int weight;

	public DrawPoint(Color color, Point point, int weight) {
		super(color);
		this.point = point;
		this.weight = weight;
	}

	public Point getPoint() {
		return point;
	}

	public int getWeight() {
		return weight;
	}

	@Override
	public String toString() {
		return "point " + point + " weight " + weight + " color " + getColor();
	}
}
