/*
 * Simulates a power button tap off the event thread by pressing and then releasing the lock, and
 * reports any IOException.
 */
package com.torlelin.image.agent.iphone;

import com.torlelin.imagestudio.ErrorReporter;

import java.io.IOException;

import javax.swing.SwingWorker;

	final class PowerWorker extends SwingWorker<Object,Object>
	{
		private PowerButtonListener owner;
		
		PowerWorker(final PowerButtonListener powerButtonListener)
		{
			this.owner = powerButtonListener;
		}
		
		@Override
		protected final Object doInBackground()
		{
			try {
				owner.owner.connection.pressLock();
				owner.owner.connection.releaseLock();
			} catch (IOException e1)
			{
				ErrorReporter.getInstance().report(e1);
			}
			return null;
		}
		@Override
		protected final void done()
		{
			// done runs even when the press failed, so a set listener is told {POWER} was sent in
			// either case.
			if (owner.owner.commandListener != null)
			{
				owner.owner.commandListener.commandSent(-1,"{POWER}");
			}
		}
	}
