/*
 * Turns mouse gestures on the screen panel into device touch commands. A press records the start
 * point in image coordinates and clears swipePending, a drag sets it, and the release sends either
 * one swipe from start to end or a tap. Press and release are ignored in extraction mode; the
 * wheel sends navigation steps.
 */
package com.torlelin.image.agent.mirror;

import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

final class MouseInputHandler extends MouseAdapter {
	private DeviceWindow window;
	private boolean swipePending = true;
	private Point startPoint = null;

	MouseInputHandler(DeviceWindow window) {
		this.window = window;
	}

    @Override
	public final void mouseDragged(MouseEvent event) {
		if (window.session == null) {
			return;
		}
		try {
			swipePending = true;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

    @Override
	public final void mousePressed(MouseEvent event) {
		if (window.screenPanel.extractionMode) {
			return;
		}
		if (window.session == null) {
			return;
		}
		startPoint = window.screenPanel.toImagePoint(event.getPoint());
		// Only a drag after this press makes the release a swipe.
		swipePending = false;
	}

    @Override
	public final void mouseReleased(MouseEvent event) {
		if (window.screenPanel.extractionMode) {
			return;
		}
		if (window.session == null) {
			return;
		}
		try {
			Point end = window.screenPanel.toImagePoint(event.getPoint());
			if (swipePending) {
				swipePending = false;
				window.session.getConnection().sendSwipe(startPoint.x, startPoint.y, end.x, end.y);
			} else {
				try {
					// A tap sends fingerDown and click at the start point but unclick and fingerUp
					// at the release point, so a press and release at different spots without a
					// drag ends where the button was let go.
					window.session.getConnection().touchEvent("fingerDown", startPoint.x, startPoint.y);
					window.session.getConnection().touchEvent("click", startPoint.x, startPoint.y);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				System.out.println(end);
				window.session.getConnection().touchEvent("unclick", end.x, end.y);
				window.session.getConnection().touchEvent("fingerUp", end.x, end.y);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

    @Override
	public final void mouseWheelMoved(MouseWheelEvent event) {
		if (window.session == null) {
			return;
		}
        int mod = window.session.getConnection().getModifierFlags(event);
        if (window.keyHandler != null) {
            int key = KeyEvent.VK_DOWN;
            // Example: rotation -1 reports VK_UP to the key handler and sends navigation 0, -1;
            // rotation 2 reports VK_DOWN and sends 0, 2.
            if (event.getWheelRotation() < 0) {
                key = KeyEvent.VK_UP;
            }
            window.keyHandler.dispatchKey(key, new String(new char[] {}));
        }
        window.session.getConnection().sendNavigation(0, event.getWheelRotation(), mod);
    }
}
