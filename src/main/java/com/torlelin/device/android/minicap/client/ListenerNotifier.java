/*
 * Notifies each due listener of the owner about one screenshot revision, then clears the owner's
 * notifying flag. A failure in one listener is logged with its zero-based position and does not
 * stop the rest. The finally block clears the flag even when iteration itself throws.
 */
package com.torlelin.device.android.minicap.client;

class ListenerNotifier implements Runnable {

    ListenerNotifier(final MinicapClient owner, final int revision) {
        this.owner = owner;
        index = revision;
    }

    @Override
    public void run() {
        int currentListener = 0;
        try {
            for (final RefreshTracker tracker : owner.listeners) {
                ++currentListener;
                final int currentListener2 = currentListener;
                try {
                    // The time is read for each listener, so each due check and notification uses
                    // a fresh timestamp.
                    final long now = System.currentTimeMillis();
                    if (tracker.isDue(now)) {
                        owner.notifyListener(tracker, index, now, true);
                    }
                } catch (final Exception e) {
                    MinicapClient._log.error(e, "An error occurred while notifying listener#", currentListener2 - 1, " about screenshot#", index,
                            " of ", owner.deviceId);
                }
            }
        } finally {
            owner.notifying.set(false);
        }
    }

    final int index;
    final MinicapClient owner;
}
