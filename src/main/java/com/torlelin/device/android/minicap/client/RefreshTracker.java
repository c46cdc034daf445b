/*
 * Paces notifications to one screen-draw session at its refresh period, with a tolerance for
 * firing early. Trackers are equal by session identity, so a set holds at most one tracker per
 * session.
 */
package com.torlelin.device.android.minicap.client;

import com.torlelin.device.android.minicap.IMinicapClientCustomization;
import com.torlelin.device.android.minicap.ScreenDrawListener;

class RefreshTracker {
    private final ScreenDrawListener session;
    private final long refreshPeriod;
    private final long inaccuracy;
    private long lastNotifyTime;
    private long accumulatedLag = 0;

    RefreshTracker(ScreenDrawListener session, long refreshPeriod, IMinicapClientCustomization customizations) {
        this.session = session;
        this.refreshPeriod = refreshPeriod;
        this.inaccuracy = customizations.getInaccuracyLevelOfNotificationPeriod(refreshPeriod);
        this.lastNotifyTime = 0;
        this.accumulatedLag = 0;
    }

    @Override
    public int hashCode() {
        return session.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o instanceof RefreshTracker && this.session == ((RefreshTracker) o).session;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(session.toString());
        if (sb.length() > 0 && sb.charAt(sb.length() - 1) == ')') {
            sb.insert(sb.length() - 1, " refreshPeriod=" + refreshPeriod);
        } else {
            sb.append(" refreshPeriod=").append(refreshPeriod);
        }
        return sb.toString();
    }

    ScreenDrawListener getSession() {
        return session;
    }

    boolean isDue(long now) {
        // A tracker is due once now reaches the scheduled time minus the unused tolerance.
        // Example: with period 100, inaccuracy 10, no lag and last 1000, it is due from 1090.
        return now >= lastNotifyTime + refreshPeriod - (inaccuracy - accumulatedLag);
    }

    void recordNotification(long now, boolean orderedByNow) {
        if (orderedByNow) {
            // The lag is positive when notified early, and the sum is clamped to 0..inaccuracy.
            // Continuing the example, notifying at 1092 gives a lag of 8, so the next notification
            // is due from 1092+100-2=1190. A late notification lowers the accumulated lag instead.
            long lag = lastNotifyTime + refreshPeriod - now;
            accumulatedLag = Math.min(Math.max(0, accumulatedLag + lag), inaccuracy);
        }

        this.lastNotifyTime = now;
    }

    boolean isActive() {
        return session.isActive();
    }
}
