/*
 * Sends one device key for a toolbar button click: it reports the second code to the window's key
 * handler with no text, then sends a keydown and a keyup of the first code with no modifiers.
 */
package com.torlelin.image.agent.mirror;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class KeyPressListener implements ActionListener {
    int key;
    int androidKey;
    protected DeviceWindow window;

    public KeyPressListener(DeviceWindow window, int key, int androidKey) {
        this.window = window;
        this.key = key;
        this.androidKey = androidKey;
    }

    @Override
    public void actionPerformed(ActionEvent e){
        if (window.session == null) {
            return;
        }

        if (window.getKeyHandler() != null) {
            window.getKeyHandler().dispatchKey(androidKey, null);
        }

        try {
            window.session.getConnection().sendKey("keydown", key, 0);
            window.session.getConnection().sendKey("keyup", key, 0);

        } catch (Exception ex) {
            // A failed send clears the session's connection field and prints the exception instead
            // of propagating it.
            window.session.connection = null;
            System.err.println(ex);
        }
    }
}
