package com.torlelin.image.agent.android.adb.screen.ui;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * PopupMenuVisibilityTracker keeps the ScreenImagePanel selection locked
 * while the popup menu is visible.
 */

final class PopupMenuVisibilityTracker implements PopupMenuListener {
   /**
    * The panel whose selectionLocked flag this tracker writes. It is set once, in the constructor.
    */
   private ScreenImagePanel ip;
   
   /**
    * Constructor takes as a parameter the parent ScreenImagePanel, whose
    * selection is locked while the popup menu is visible.
    * 
    * @param comp The image panel to lock while the popup menu is visible.
    */
   
   PopupMenuVisibilityTracker(ScreenImagePanel comp) {
      ip = comp;
   }
   
   /**
    * popupMenuWillBecomeVisible implements PopupMenuListener interface and locks
    * the selection of the image panel.
    */
   
   @Override
   public final void popupMenuWillBecomeVisible(PopupMenuEvent pme) {
      // Only the flag changes here. There is no repaint, so the panel sees the lock the next time
      // it reads the flag.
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
      // Cancel unlocks too, so the lock is cleared however the menu is dismissed.
      ip.selectionLocked = false;
   }
}
