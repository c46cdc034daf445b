/*
 * Copies every key event seen by the focus manager to a device, but only when this device's window
 * is the one in use. In multi-device mode that means the device window is active, the device is
 * the selected one, and focus is outside the manual report step table. In single mode the panel
 * must be active. The device also needs an agent. Key releases are also passed to the panel's
 * recorder, if it has one. Any exception is logged at debug level and dropped.
 */
package com.torlelin.image.deviceactions.events;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.Device;
import com.torlelin.image.agent.appium.AppiumManager;
import com.torlelin.image.deviceactions.InputEventAction;

import imagestudio.ImageStudioApp;
import imagestudio.Messages;
import imagestudio.panels.DeviceWindow;

import java.awt.KeyEventDispatcher;
import java.awt.event.KeyEvent;

import org.apache.log4j.Logger;

public class KeyDispatcher
implements KeyEventDispatcher {
    private AbstractDevice device = null;
    private DeviceWindow panel;
    private Logger _log = Logger.getLogger(KeyDispatcher.class);

    public KeyDispatcher(AbstractDevice device, DeviceWindow panel) {
        this.panel = panel;
        this.device = device;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        try {
            if (this.device != null && this.panel != null) {
                // Several device windows can be open in multi-device mode, so the active-window
                // and selected-device checks pick out the one meant to get the keys.
                if (ImageStudioApp.isMultiDeviceMode()) {
                    if (!Messages.findWindow(this.device.getAndroidScreen()).isActive()) {
                        return false;
                    }
                    Device selected = AppiumManager.MANAGER.getDeviceSelectionProvider().getSelectedDevice();
                    if (selected != this.device) {
                        return false;
                    }
                    // Keys typed into the manual report's step table are not forwarded to the device
                    if (Messages.isDescendant(Messages.findWindow(this.device.getAndroidScreen()).getFocusOwner(), com.torlelin.image.report.ManualReportManager.getInstance().view.content.stepTable)) {
                        return false;
                    }
                } else if (!this.panel.isActive()) {
                    return false;
                }
                // Without an agent there is nothing to send the key through.
                if (this.device.getAgent() == null) {
                    return false;
                }
                InputEventAction inputEventAction = new InputEventAction(this.device, keyEvent);
                inputEventAction.execute();
                // Only releases are recorded, so each keystroke is recorded once, and a release of
                // Shift on its own is skipped.
                if (keyEvent.getID() == KeyEvent.KEY_RELEASED && this.panel.getRecorder() != null && keyEvent.getKeyCode() != KeyEvent.VK_SHIFT) {
                    this._log.debug("Key released " + keyEvent.getKeyChar());
                    this.panel.getRecorder().onKeyEvent(keyEvent.getKeyCode(), new String(new char[]{keyEvent.getKeyChar()}));
                }
            }
        } catch (Exception exception) {
            this._log.debug("Failed to send key", exception);
        }
        // Always false, so the event still goes on to the focused Swing component; the device gets
        // a copy and does not consume it.
        return false;
    }
}
