/*
 * On window disposal, closes and forgets the device connection, so later power clicks are ignored,
 * and disposes any open properties dialog.
 */
package com.torlelin.image.agent.iphone;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class WindowCloseListener extends WindowAdapter
{
	private IPhoneScreenWindow owner;
	
	WindowCloseListener(final IPhoneScreenWindow owner)
	{
		this.owner = owner;
	}
	@Override
	public final void windowClosed(WindowEvent e)
	{
		IPhoneScreenWindow._log.debug("Close iPhone screen");
		if (owner.connection!=null)
			owner.connection.close();
		owner.connection = null;
		
		if (owner.propertiesDialog!=null)
			owner.propertiesDialog.dispose();
	}
}
