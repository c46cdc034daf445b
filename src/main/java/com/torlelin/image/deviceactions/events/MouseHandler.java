/*
 * Forwards presses, drags, releases and wheel turns on a device screen panel to the device as
 * InputEventActions, with each point mapped to image coordinates. Nothing is sent in extraction
 * mode, while inspecting, or when the device had no agent at construction. A wheel turn without
 * Ctrl is sent as a swipe instead. The first notch sends a synthetic press at the pointer, and
 * each notch sends a drag 42 pixels per step further away. wheelDelta tracks the open swipe.
 * sendPendingRelease ends it, either on a real mouse release or from ScrollTimeoutThread once the
 * wheel has been idle for 600 ms. Ctrl+wheel is sent as a plain wheel event.
 */
package com.torlelin.image.deviceactions.events;

import com.torlelin.device.AbstractDevice;
import com.torlelin.image.agent.BaseDevice;
import com.torlelin.image.deviceactions.InputEventAction;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import org.apache.log4j.Logger;

public class MouseHandler
extends MouseAdapter {
    /**
     * Last wheel event of the open swipe; the timeout thread uses its time to decide when to
     * release, and its position for where.
     */
    MouseEvent pendingWheelEvent = null;
    /**
     * Set by stop(); the timeout thread reads it under this handler's lock and exits.
     */
    protected boolean finished = false;
    private static Logger log = Logger.getLogger(MouseHandler.class.getName());
    private AbstractDevice device;
    private BaseDevice agent;
    /**
     * Zero means no swipe is open; otherwise it is the signed count of notches, with each wheel
     * rotation subtracted.
     */
    int wheelDelta;

    public MouseHandler(AbstractDevice device) {
        // The timeout thread starts here and polls this handler until stop() is called.
        new ScrollTimeoutThread(this, "end.scroll");
        this.device = null;
        this.agent = null;
        this.wheelDelta = 0;
        this.device = device;
        // The agent is read once; if it is null here, every handler method drops its input for
        // this handler's lifetime.
        this.agent = this.device.getAgent();
    }

    @Override
    public void mouseMoved(MouseEvent mouseEvent) {
    }

    /**
     * Ends an open swipe 42 pixels past its last drag. For example, wheelDelta -3 had its last
     * drag at offset -4*42 = -168; here it becomes -5, so the release is at y-210, with x
     * unchanged.
     */
    final void sendPendingRelease(MouseEvent mouseEvent) {
        if (this.wheelDelta == 0) {
            return;
        }
        this.wheelDelta = this.wheelDelta < 0 ? this.wheelDelta - 2 : this.wheelDelta + 2;
        int offset = this.wheelDelta * 42;
        // Reset before calling mouseReleased, which calls back into this method; the zero makes
        // that nested call return at once.
        this.wheelDelta = 0;
        MouseEvent releaseEvent = new MouseEvent(mouseEvent.getComponent(), MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), mouseEvent.getModifiers() | InputEvent.BUTTON1_MASK, mouseEvent.getX(), mouseEvent.getY() + offset, mouseEvent.getXOnScreen(), mouseEvent.getYOnScreen() + offset, 1, false, MouseEvent.BUTTON1);
        this.mouseReleased(releaseEvent);
        log.debug("mouse up - x:" + mouseEvent.getX() + " , y:" + (mouseEvent.getY() + offset));
    }

    @Override
    public void mouseDragged(MouseEvent mouseEvent) {
        // Same three guards as press and release; the action gets the event plus its point mapped
        // to image coordinates by the screen panel.
        if (this.device.getWindow().getScreenPanel().extractionMode) {
            return;
        }
        if (this.agent == null) {
            return;
        }
        if (this.device.getWindow().getScreenPanel().isInspecting()) {
            return;
        }
        InputEventAction inputEventAction = new InputEventAction(this.device, mouseEvent);
        Point point = this.device.getWindow().getScreenPanel().toImagePoint(mouseEvent.getPoint());
        inputEventAction.location = point;
        inputEventAction.execute();
    }

    @Override
    public void mousePressed(MouseEvent mouseEvent) {
        if (this.device.getWindow().getScreenPanel().extractionMode) {
            return;
        }
        if (this.agent == null) {
            return;
        }
        if (this.device.getWindow().getScreenPanel().isInspecting()) {
            return;
        }
        InputEventAction inputEventAction = new InputEventAction(this.device, mouseEvent);
        Point point = this.device.getWindow().getScreenPanel().toImagePoint(mouseEvent.getPoint());
        inputEventAction.location = point;
        inputEventAction.execute();
    }

    @Override
    public void mouseReleased(MouseEvent mouseEvent) {
        // A real button release first closes any open wheel swipe, even if the guards below then
        // drop the real release.
        this.sendPendingRelease(mouseEvent);
        if (this.device.getWindow().getScreenPanel().extractionMode) {
            return;
        }
        if (this.agent == null) {
            return;
        }
        if (this.device.getWindow().getScreenPanel().isInspecting()) {
            return;
        }
        InputEventAction inputEventAction = new InputEventAction(this.device, mouseEvent);
        Point point = this.device.getWindow().getScreenPanel().toImagePoint(mouseEvent.getPoint());
        inputEventAction.location = point;
        inputEventAction.execute();
    }

    @Override
    public synchronized void mouseWheelMoved(MouseWheelEvent mouseWheelEvent) {
        if (this.agent == null) {
            return;
        }
        if (this.device.getWindow().getScreenPanel().extractionMode) {
            return;
        }
        if (this.device.getWindow().getScreenPanel().isInspecting()) {
            return;
        }
        if (!mouseWheelEvent.isControlDown()) {
            // Wheel scrolling is emulated as a press followed by drags; the release comes later
            this.pendingWheelEvent = mouseWheelEvent;
            // Only the first notch of a swipe sends a press, at the raw pointer position.
            if (this.wheelDelta == 0) {
                MouseEvent mouseEvent = new MouseEvent(mouseWheelEvent.getComponent(), MouseEvent.MOUSE_PRESSED, mouseWheelEvent.getWhen(), mouseWheelEvent.getModifiers() | InputEvent.BUTTON1_MASK, mouseWheelEvent.getX(), mouseWheelEvent.getY(), mouseWheelEvent.getXOnScreen(), mouseWheelEvent.getYOnScreen(), 1, false, MouseEvent.BUTTON1);
                this.mousePressed(mouseEvent);
                log.debug("mouse down - x:" + mouseWheelEvent.getX() + " , y:" + mouseWheelEvent.getY());
            }
            this.wheelDelta -= mouseWheelEvent.getWheelRotation();
            if (this.wheelDelta == 0) {
                // Zero means no open gesture, so the delta steps past it while the press is held.
                this.wheelDelta -= mouseWheelEvent.getWheelRotation();
            }
            // The drag goes one step further from zero than wheelDelta. For example, one notch
            // with rotation +1 makes wheelDelta -1, offset -2, and the drag lands at y-84; a
            // second notch makes -2, offset -3, y-126. Turning back from -1 steps past zero to 1,
            // giving offset 2 and y+84.
            int offset = this.wheelDelta > 0 ? this.wheelDelta + 1 : this.wheelDelta - 1;
            // Timestamp is 30 ms after the wheel event, so the drag comes after the press built
            // from the same event.
            MouseEvent mouseEvent = new MouseEvent(mouseWheelEvent.getComponent(), MouseEvent.MOUSE_DRAGGED, mouseWheelEvent.getWhen() + 30L, mouseWheelEvent.getModifiers() | InputEvent.BUTTON1_MASK, mouseWheelEvent.getX(), mouseWheelEvent.getY() + offset * 42, mouseWheelEvent.getXOnScreen(), mouseWheelEvent.getYOnScreen() + offset * 42, 1, false, MouseEvent.BUTTON1);
            this.mouseDragged(mouseEvent);
            log.debug("mouse drag - x:" + mouseWheelEvent.getX() + " , y:" + (mouseWheelEvent.getY() + offset * 42));
        } else {
            // With Ctrl held, the wheel event itself is forwarded.
            InputEventAction inputEventAction = new InputEventAction(this.device, mouseWheelEvent);
            Point point = this.device.getWindow().getScreenPanel().toImagePoint(mouseWheelEvent.getPoint());
            inputEventAction.location = point;
            inputEventAction.execute();
        }
    }

    /**
     * The timeout thread exits at its next poll, within about 50 ms.
     */
    public final synchronized void stop() {
        this.finished = true;
    }
}
