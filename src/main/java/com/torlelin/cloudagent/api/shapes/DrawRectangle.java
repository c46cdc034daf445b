package com.torlelin.cloudagent.api.shapes;

import java.awt.Color;
import java.awt.Rectangle;

/** The outline of a rectangle. */
public class DrawRectangle extends DrawShape {
	private static final long serialVersionUID = 1L;

	private final Rectangle rectangle;

	public DrawRectangle(Color color, Rectangle rectangle) {
		super(color);
		this.rectangle = rectangle;
	}

	public Rectangle getRectangle() {
		return rectangle;
	}

	@Override
	public String toString() {
		return "rectangle " + rectangle + " color " + getColor();
	}
}
