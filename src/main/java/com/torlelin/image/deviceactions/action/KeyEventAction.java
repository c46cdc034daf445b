/*
 * Wraps one AWT key event as an atomic device action and replays it. The constructor classifies
 * the event: a typed character becomes KeyType, and a key press becomes ActionKey and opens a new
 * gesture. On a WP8 device, replay sends typed characters and new lines as text through the
 * Windows Phone manager. On other devices, internalExecute(Device) dispatches by type: it sends
 * the key, presses Back for Escape, or passes the key to the device's log writer.
 */
package com.torlelin.image.deviceactions.action;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceType;
import com.torlelin.device.ExtendedDevice;
import com.torlelin.image.agent.wp.DeviceKeyEvent;
import com.torlelin.image.agent.wp.WPDeviceManager;

import imagestudio.model.ProgressTracker;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

public class KeyEventAction extends AtomicAction {

    private static final long serialVersionUID = 7796219235500679183L;
    /**
     * Character taken from the event; it stays char 0 when no event is given.
     */
    private char keyChar;


    public KeyEventAction(Device device, InputEvent e) {
        super(device, e);
        // A null event is treated as plain typing; any event ID other than KEY_TYPED or
        // KEY_PRESSED, such as KEY_RELEASED, leaves the type the superclass set.
        if (e == null) {
            type = ActionType.KeyType;
        } else {
            // The event must be a KeyEvent, or this cast throws.
            keyChar = ((KeyEvent) e).getKeyChar();

            if (e.getID() == KeyEvent.KEY_TYPED) {
                type = ActionType.KeyType;
            } else if (e.getID() == KeyEvent.KEY_PRESSED) {
                type = ActionType.ActionKey;
                firstInGesture = true;
            }
        }
    }

    public char getChar() {
        return keyChar;
    }

    @Override
    public boolean internalExecute(Device device) {
        // Typed keys are forwarded as they are, and any exception from the device becomes a false
        // result instead of propagating. Types other than KeyType and ActionKey do nothing and
        // report success.
        if ((type == ActionType.KeyType) && (event != null)) {
            try {
                device.sendKey((KeyEvent) event);
            } catch (Exception dpe) {
                return false;
            }
        } else if (type == ActionType.ActionKey) {
            try {
                // Enter is sent as a key, Escape becomes Back only on an ExtendedDevice, and Shift
                // alone reports failure. Every other action key, including Escape on a device that
                // is not an ExtendedDevice, goes to the device's log writer.
                if (((KeyEvent) event).getKeyCode() == KeyEvent.VK_ENTER) {
                    device.sendKey((KeyEvent) event);
                } else if ((((KeyEvent) event).getKeyCode() == KeyEvent.VK_ESCAPE)
                        && (device instanceof ExtendedDevice)) {
                    device.pressBack();
                } else if (((KeyEvent) event).getKeyCode() == KeyEvent.VK_SHIFT) {
                    return false;
                } else {
                    device.getLogWriter().handleKey((KeyEvent) event);
                }
            } catch (Exception dpe) {
                return false;
            }
        }
        return true;
    }


    @Override
    public boolean internalExecute() {
        // The WP8 path's outcome is not checked, so this method returns true for WP8 even when
        // nothing is sent.
        if (getDeviceForExecution().getDeviceType() == DeviceType.WP8) {
            processKeyEventWindowsPhone();
        } else {
            return internalExecute(getDeviceForExecution());
        }
        return true;
    }

    private void processKeyEventWindowsPhone() {
        KeyEvent keyEvent = (KeyEvent) getEvent();
        // The execution device must be an AbstractDevice for this cast.
        DeviceKeyEvent deviceKey = new DeviceKeyEvent((AbstractDevice) getDeviceForExecution(), keyEvent);
        // Only typed keys (ID 400) and new lines are sent, as text; other key events on WP8 end here.
        if (!(deviceKey.keyEvent.getID() == KeyEvent.KEY_TYPED || deviceKey.keyEvent.getKeyChar() == '\n')) {
            return;
        }
        String val = Character.toString(deviceKey.keyEvent.getKeyChar());
        DeviceKeyEvent.log.debug("Key Press: '" + deviceKey.keyEvent.getKeyChar() + "', " + (int) deviceKey.keyEvent.getKeyChar());
        // The tracker times the send and logs it under the given label; start has to come before
        // finish.
        ProgressTracker info = new ProgressTracker(DeviceKeyEvent.log);
        info.start();
        // Each call sends exactly one character as a one-character string; for example, a typed a
        // sends the string a.
        WPDeviceManager.getInstance().sendKeys(deviceKey.device, val);
        info.finish("Append value to input field", DeviceKeyEvent.log);
    }
}
