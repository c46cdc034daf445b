package com.torlelin.device.mirror;

import java.awt.event.MouseEvent;

/**
 * A device display that takes the mouse input of its mirror window.
 */
public interface InputTarget {

	void sendMouseEvent(MouseEvent event);
}
