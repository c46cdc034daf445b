package com.torlelin.cloudagent.api.shapes;

import java.awt.Color;
import java.io.Serializable;

/**
 * A shape that the device host agent draws over the device screen that it shows; sent with
 * AgentManagementService.updateShapeToDraw.
 */
public abstract class DrawShape implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Color color;

	protected DrawShape(Color color) {
		this.color = color;
	}

	public Color getColor() {
		return color;
	}
}
