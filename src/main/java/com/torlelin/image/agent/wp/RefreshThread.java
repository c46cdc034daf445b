/*
 * Refreshes the dialog's screen about every 3.1 seconds, passing false, for as long as the
 * dialog's landscapeEnablerThread reference is non-null. Clearing that reference stops the loop
 * after the current sleep and refresh.
 */
package com.torlelin.image.agent.wp;

final class RefreshThread extends Thread
{
    private WPScreenDialog dialog;

    RefreshThread(WPScreenDialog dialog, String name) {
        super(name);
        this.dialog = dialog;
    }

    @Override
    public final void run()
    {
        // Any Throwable from the sleep or the refresh is swallowed and the reference is checked
        // again, so an interrupt does not end the loop.
        while (this.dialog.landscapeEnablerThread.get() != null)
            try {
                sleep(3142L);
                WPScreenDialog.refreshScreen(this.dialog, false);
            }
            catch (Throwable throwable)
            {
            }
    }
}
