/*
 * Turns left-button presses and releases on an enabled DeviceButton into hardware-key events for a
 * device. A press counts only after the pointer has entered the button, and a release is sent only
 * while a press is open. Leaving the button with the left button held and a press open sends that
 * release early. Each send goes through sendOrientedEvent, which builds an InputEventAction from a
 * ButtonInputEvent wrapping the mouse event and sets the key on it.
 */
package com.torlelin.image.deviceactions.events;

import com.torlelin.device.AndroidDevice;
import com.torlelin.device.Device;
import com.torlelin.image.agent.android.adb.screen.ui.HardwareKey;
import com.torlelin.image.deviceactions.InputEventAction;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.SwingUtilities;

final class ButtonMouseListener
implements MouseListener {
    /**
     * Set when the pointer enters an enabled button; mousePressed ignores any press unless it is
     * set.
     */
    private boolean hovered;
    /**
     * True from an accepted press until mouseReleased runs, so a release is never sent without a
     * press before it.
     */
    private boolean pressed;
    private HardwareKey key;
    private Device device;
    private DeviceButton button;

    ButtonMouseListener(DeviceButton deviceButton, HardwareKey hardwareKey, Device device) {
        this.button = deviceButton;
        this.key = hardwareKey;
        this.device = device;
        this.hovered = false;
        this.pressed = false;
    }

    /**
     * Clicks send nothing here; a click reaches the device as its separate press and release.
     */
    @Override
    public final void mouseClicked(MouseEvent mouseEvent) {
        if (!this.button.isEnabled()) {
            return;
        }
        if (!SwingUtilities.isLeftMouseButton(mouseEvent)) {
            return;
        }
    }

    @Override
    public final void mouseEntered(MouseEvent mouseEvent) {
        if (!this.button.isEnabled()) {
            return;
        }
        this.hovered = true;
    }

    @Override
    public final void mouseExited(MouseEvent mouseEvent) {
        if (!this.button.isEnabled()) {
            return;
        }
        if (!SwingUtilities.isLeftMouseButton(mouseEvent)) {
            return;
        }
        // Sends the release now. mouseReleased clears pressed, so the real release that follows
        // outside the button sends nothing more.
        if (this.pressed) {
            this.mouseReleased(mouseEvent);
        }
        this.hovered = false;
    }

    @Override
    public final void mousePressed(MouseEvent mouseEvent) {
        if (!this.button.isEnabled()) {
            return;
        }
        if (!SwingUtilities.isLeftMouseButton(mouseEvent)) {
            return;
        }
        if (this.hovered) {
            this.pressed = true;
            try {
                this.sendOrientedEvent(mouseEvent);
            } catch (Exception exception) {
                DeviceButton._log.error("Failed to create press event: ", exception);
            }
        }
    }

    @Override
    public final void mouseReleased(MouseEvent mouseEvent) {
        if (!this.button.isEnabled()) {
            return;
        }
        if (!SwingUtilities.isLeftMouseButton(mouseEvent)) {
            return;
        }
        if (this.pressed) {
            try {
                this.sendOrientedEvent(mouseEvent);
            } catch (Exception exception) {
                DeviceButton._log.error("Failed to create release event: ", exception);
            }
        }
        // Cleared even when sending failed, so one press never yields two releases.
        this.pressed = false;
    }

    private void sendOrientedEvent(MouseEvent mouseEvent) {
        HardwareKey hardwareKey = this.key;
        // Orientation keys act as a toggle: either one asks for the opposite of the current
        // orientation, so a device reporting landscape gets Portrait whichever of the two buttons
        // was used.
        if (this.key.equals(HardwareKey.Landscape) || this.key.equals(HardwareKey.Portrait)) {
            if (this.device instanceof AndroidDevice) {
                AndroidDevice androidDevice = (AndroidDevice)this.device;
                hardwareKey = androidDevice.isLandscape() ? HardwareKey.Portrait : HardwareKey.Landscape;
            } else {
                hardwareKey = this.device.isLandscape() ? HardwareKey.Portrait : HardwareKey.Landscape;
            }
        }
        // The chosen key is set on the action, and the wrapped mouse event tells whether this is a
        // press or a release.
        InputEventAction inputEventAction = new InputEventAction(this.device, new ButtonInputEvent(mouseEvent));
        inputEventAction.button = hardwareKey;
        inputEventAction.execute();
    }
}
