/*
 * Runs when the object-spy properties dialog closes. It takes the screen panel out of extraction
 * mode, clears its handler and cached element, and re-enables the spy toggle and device buttons.
 */
package com.torlelin.image.agent.iphone;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class PropertiesDialogCloseListener extends WindowAdapter
{
	private SpyThread owner;

	PropertiesDialogCloseListener(final SpyThread owner)
	{
		this.owner = owner;
	}

	@Override
	public final void windowClosed(WindowEvent e)
	{
		owner.owner.owner.screenPanel.extractionHandler = null;
		owner.owner.owner.screenPanel.setExtractionMode(false);
		owner.owner.owner.screenPanel.repaint();

		owner.owner.owner.screenPanel.clearCachedElement();

		owner.owner.owner.spyButton.setSelected(false);
		owner.owner.owner.homeButton.setEnabled(true);
		owner.owner.owner.rotateButton.setEnabled(true);
		owner.owner.owner.closeKeyboardButton.setEnabled(true);

		// Clears the flag that SpyToggleListener set when the spy began.
		owner.owner.owner.screenPanel.pendingRefresh = false;
	}
}
