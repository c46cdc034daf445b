/*
 * Turns a navigation button press into a device command. When the stored action code is the Escape
 * key code, it sends the back-button request through the shared device manager. When the code is
 * the Home key code, it sends the start-button request. Either way, it logs the reply's status
 * description if the device reports an error. Nothing is sent while the dialog has no device, and
 * any other action code does nothing.
 */
package com.torlelin.image.agent.wp;

import com.torlelin.device.wp.messages.WPGeneralMsg;
import com.torlelin.logging.LoggerFactory;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import org.apache.log4j.Logger;

public class NavigationButtonListener implements ActionListener {
    private static Logger log = LoggerFactory.getLogger(NavigationButtonListener.class);

    private WPScreenDialog dialog;

    private int actionCode;

    /**
     * Only action2 is stored, and it becomes the code that actionPerformed compares with the key
     * codes.
     */
    public NavigationButtonListener(WPScreenDialog dialog, int action1, int action2) {
        this.dialog = dialog;
        actionCode = action2;
    }

    @Override
    public void actionPerformed(ActionEvent e) {

        if (dialog.getDevice() == null) {
            return;
        }

        // Back
        if (actionCode == KeyEvent.VK_ESCAPE) {
            WPGeneralMsg reply = WPDeviceManager.getInstance().sendCommandToDevice(dialog.getDevice(), "/json/buttons.back", null);
            // sendCommandToDevice must return a non-null reply here, because isError is called on
            // it directly.
            if (reply.isError()) {
                log.error("Go Back is not supported on current page: " + reply.getStatusDescription());
            }
            return;
        }

        // Start
        if (actionCode == KeyEvent.VK_HOME) {
            WPGeneralMsg reply = WPDeviceManager.getInstance().sendCommandToDevice(dialog.getDevice(), "/json/buttons.start", null);
            if (reply.isError()) {
                log.error("Go Home is not supported on current page: " + reply.getStatusDescription());
            }
            return;
        }
    }

}
