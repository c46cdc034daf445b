/*
 * On every mouse click, sends the "{wake}" text command through the panel's device; the panel
 * attaches this listener to the Home button.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class DeviceWakeClickListener extends MouseAdapter {
    final AndroidScreenPanel panel;

    DeviceWakeClickListener(AndroidScreenPanel l) {
        panel = l;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        panel.device.sendText("{wake}", null, -1, false, -1, -1);
    }
}
