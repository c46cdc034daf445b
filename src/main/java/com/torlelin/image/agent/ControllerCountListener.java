package com.torlelin.image.agent;

/**
 * Told by ControllerManager how many controllers it holds each time a controller is added.
 */
public interface ControllerCountListener {
	void onControllerCountChanged(int count);
}
