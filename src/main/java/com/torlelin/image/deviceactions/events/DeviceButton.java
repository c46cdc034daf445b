/*
 * A Swing button for one hardware key of a device; its constructor installs a ButtonMouseListener
 * that forwards left-button presses and releases.
 */
package com.torlelin.image.deviceactions.events;

import com.torlelin.device.Device;
import com.torlelin.image.agent.android.adb.screen.ui.HardwareKey;
import com.torlelin.logging.LoggerFactory;

import java.awt.event.MouseListener;

import javax.swing.JButton;

import org.apache.log4j.Logger;

public class DeviceButton
extends JButton {
    public MouseListener mouseListener;
    /**
     * Package-visible so ButtonMouseListener can log send failures through it.
     */
    static Logger _log = LoggerFactory.getLogger(DeviceButton.class);

    public DeviceButton(Device device, HardwareKey hardwareKey) {
        this.mouseListener = new ButtonMouseListener(this, hardwareKey, device);
        this.addMouseListener(this.mouseListener);
    }
}
