package com.torlelin.image.agent.android.adb.screen.ui;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Writes the panel's selectionLocked flag from popup visibility events. It does not repaint.
 */
final class PopupMenuFlagListener implements PopupMenuListener {
	private ScreenImagePanel ip;
	
	/**
	 * Constructor takes as a parameter the parent ScreenImagePanel, whose
	 * selection is locked while the popup menu is visible.
	 * 
	 * @param comp The image panel to lock while the popup menu is visible.
	 */
	
	PopupMenuFlagListener(ScreenImagePanel comp) {
		ip = comp;
	}
	
	/**
	 * popupMenuWillBecomeVisible implements PopupMenuListener interface and locks
	 * the selection of the image panel.
	 */
	
	@Override
	public final void popupMenuWillBecomeVisible(PopupMenuEvent pme) {
		// Set before the menu appears, so the lock holds for the whole time it is visible.
		ip.selectionLocked = true;
	}
	
	/**
	 * popupMenuWillBecomeInvisible implements PopupMenuListener interface and unlocks
	 * the selection of the image panel.
	 */
	
	@Override
	public final void popupMenuWillBecomeInvisible(PopupMenuEvent pme) {
		ip.selectionLocked = false;
	}
	
	/**
	 * popupMenuCanceled implements PopupMenuListener interface and unlocks
	 * the selection of the image panel.
	 */
	
	@Override
	public final void popupMenuCanceled(PopupMenuEvent pme) {
		// Cancel also unlocks, so the lock never outlives the popup.
		ip.selectionLocked = false;
	}
}
