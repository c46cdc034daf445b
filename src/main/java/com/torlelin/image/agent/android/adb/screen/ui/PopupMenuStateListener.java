package com.torlelin.image.agent.android.adb.screen.ui;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Keeps the panel's selection locked while the popup is open. A cancelled popup is also closing,
 * so cancel clears the flag too.
 */
class PopupMenuStateListener implements PopupMenuListener {
    final AndroidScreenMenu menu;

    PopupMenuStateListener(AndroidScreenMenu cm) {
        menu = cm;
    }

    @Override
    public void popupMenuWillBecomeVisible(PopupMenuEvent arg0) {
        menu.selectionLocked = true;
    }

    @Override
    public void popupMenuWillBecomeInvisible(PopupMenuEvent arg0) {
        menu.selectionLocked = false;
    }

    @Override
    public void popupMenuCanceled(PopupMenuEvent arg0) {
        menu.selectionLocked = false;
    }
}
