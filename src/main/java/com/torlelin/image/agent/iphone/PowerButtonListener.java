/*
 * Starts a PowerWorker when Power is clicked, but only while the window has a connection;
 * otherwise the click does nothing.
 */
package com.torlelin.image.agent.iphone;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class PowerButtonListener implements ActionListener
{
	final IPhoneScreenWindow owner;
	
	PowerButtonListener(final IPhoneScreenWindow owner)
	{
		this.owner = owner;
	}
	@Override
	public final void actionPerformed(ActionEvent e) {
		if (owner.connection != null)
		{
			new PowerWorker(this).execute();
		}
		}
	}
