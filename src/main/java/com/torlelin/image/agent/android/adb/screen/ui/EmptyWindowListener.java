package com.torlelin.image.agent.android.adb.screen.ui;

import java.awt.event.WindowAdapter;

/**
 * Window listener that handles no events.
 */
final class EmptyWindowListener extends WindowAdapter {
	
	/**
	 * The dialog argument is not stored, so no event has any effect.
	 */
	EmptyWindowListener(AndroidScreenDialog androidScreenDialog) {
	}

}
