/*
 * Shows a progress dialog when run. SpyToggleListener passes it to invokeLater, so run executes on
 * the event thread rather than as a new thread.
 */
package com.torlelin.image.agent.iphone;

import imagestudio.ProgressDialog;

final class ProgressDialogThread extends Thread
{
	private ProgressDialog dialog;
	
	ProgressDialogThread(final SpyToggleListener owner, String string, final ProgressDialog dialog)
	{
		super(string);
		this.dialog = dialog;
	}
	
	@Override
	public final void run()
	{
		dialog.setVisible(true);
	}
}
