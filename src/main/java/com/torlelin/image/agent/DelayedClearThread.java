/*
 * Waits two seconds on its own thread, then clears ActionRunner with a null argument. An interrupt
 * prints its trace and clears immediately.
 */
package com.torlelin.image.agent;

import imagestudio.actions.ActionRunner;

final class DelayedClearThread extends Thread
{
    DelayedClearThread(final Controller controller) {
    }
    
    @Override
	public final void run() {
        try {
            Thread.sleep(2000L);
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
        ActionRunner.getInstance().clear(null);
    }
}
