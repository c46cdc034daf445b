/*
 * Mirrors the popup's visibility into the menu's popupIsOpen flag: it is set when the popup is
 * about to show and cleared when the popup hides or is cancelled.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

class PopupMenuVisibilityListener implements PopupMenuListener {
    final AndroidScreenMenu menu;

    PopupMenuVisibilityListener(AndroidScreenMenu cm) {
        menu = cm;
    }

    @Override
    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        menu.popupIsOpen = true;
    }

    @Override
    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
        menu.popupIsOpen = false;
    }

    @Override
    public void popupMenuCanceled(PopupMenuEvent e) {
        // A cancelled popup is closing too, so the flag is cleared here as well.
        menu.popupIsOpen = false;
    }
}
