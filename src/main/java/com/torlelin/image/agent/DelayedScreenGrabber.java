/*
 * Captures one screen image for a given screen key, taken at or after a start time, and saves it
 * through the controller. create registers the grabber with the ListenerRegistry under its name,
 * so frames arrive through onImageReceived; onScreenshot handles the frame reported after the
 * action, and grabAfterDelay sleeps until the start time and polls the ScreenProvider when nothing
 * has been grabbed yet. Each accepted frame becomes grabbed, and its timestamp becomes the new
 * exclusive upper bound, so the window of acceptable frames narrows toward startTime. seal runs
 * once: it unregisters the listener, saves the held frame and, when forced, drops the grabber from
 * the controller.
 */
package com.torlelin.image.agent;

import com.torlelin.License.ImageStudioHelpers;
import com.torlelin.device.ImageListener;
import com.torlelin.device.ListenerRegistry;
import com.torlelin.image.ScreenProvider;
import com.torlelin.image.Snapshot;

import java.io.File;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

final class DelayedScreenGrabber implements ImageListener
{
    /**
     * Numbers each grabber's name; the name is also its registry key, so it has to differ between
     * instances.
     */
    private static AtomicInteger instanceCounter;
    private long startTime;
    /**
     * Exclusive upper bound on accepted frame timestamps; it starts above any real timestamp and
     * drops to each accepted frame's timestamp.
     */
    private long minAcceptedTime;
    /**
     * After saving, holds a metadata-only Snapshot with no image, so it stays non-null.
     */
    private Snapshot grabbed;
    private GestureParams saveSpec;
    private Controller controller;
    private Map<String, Object> params;
    /**
     * Set once onScreenshot has seen a frame for this key; onImageReceived seals only after that.
     */
    private boolean postSeen;
    private boolean sealed;
    /**
     * Cleared by setGrabbed so each newly selected frame is written again.
     */
    private boolean saved;
    private String name;
    private String screenKey;

    static {
        DelayedScreenGrabber.instanceCounter = new AtomicInteger(0);
    }

    /**
     * params and name are set before registration, because seal and saveGrabbed read params and
     * the registry key comes from toString.
     */
    public static DelayedScreenGrabber create(final long startTime, final String screenKey, final GestureParams saveSpec, final Controller controller, final Map<String, Object> params) {
        final DelayedScreenGrabber res = new DelayedScreenGrabber(startTime, screenKey, saveSpec, controller);
        res.params = params;
        res.name = "DelayedScreenGrabber#" + DelayedScreenGrabber.instanceCounter.getAndIncrement() + " for " + screenKey;
        ListenerRegistry.getInstance().addListener(res.toString(), res);
        return res;
    }

    private DelayedScreenGrabber(final long startTime, final String screenKey, final GestureParams saveSpec, final Controller controller) {
        this.grabbed = null;
        this.params = null;
        this.postSeen = false;
        this.sealed = false;
        this.saved = false;
        this.startTime = startTime;
        this.minAcceptedTime = Long.MAX_VALUE - 1L;
        this.saveSpec = saveSpec;
        this.controller = controller;
        this.screenKey = screenKey;
    }

    @Override
    public final void onImageReceived(final Snapshot s) {
        assert s != null;
        synchronized (this) {
            // Rejects frames for another key, with a negative timestamp, at or after the current
            // bound, or before startTime; once sealed, startTime is Long.MAX_VALUE, so every frame
            // lands here.
            if (!s.name.equals(this.screenKey) || s.timestamp < 0L || s.timestamp >= this.minAcceptedTime || s.timestamp < this.startTime) {
                // Frame outside the accepted time window: save what was grabbed if it is old enough
                final Snapshot rejected = s;
                // A frame more than 1023 ms past the held one saves it as a temporary screenshot
                // without sealing, e.g. held 5000, incoming 6100 gives 1100.
                if (!this.saved && this.grabbed != null && s.timestamp - this.minAcceptedTime > 1023L) {
                    this.saveGrabbed(true, "Temp. screenshot ", new Date(this.startTime));
                }
                return;
            }
        }
        final Snapshot accepted = s;
        final Snapshot candidate = s;
        // The lock was released between the blocks, so the bounds are checked again; this block
        // also rejects a timestamp of exactly 0, which the first check let through.
        synchronized (this) {
            final Snapshot positiveCheck = s;
            if (s.timestamp <= 0L) {
                return;
            }
            final Snapshot upperCheck = s;
            if (s.timestamp >= this.minAcceptedTime) {
                return;
            }
            final Snapshot lowerCheck = s;
            if (s.timestamp < this.startTime) {
                return;
            }
            this.setGrabbed(s);
            // When the bound equals startTime no acceptable frame can still arrive, so the grabber
            // seals if the post-screenshot was already seen.
            if (this.minAcceptedTime == this.startTime && this.postSeen) {
                this.seal(true, "Screen");
            }
        }
    }

    /**
     * A frame earlier than startTime only seals, and only if the window is already closed;
     * otherwise the frame replaces the held one when it is newer or nothing is held, and the
     * grabber seals.
     */
    public final synchronized void onScreenshot(final Snapshot s) {
        final Snapshot current = s;
        if (!s.name.equals(this.screenKey)) {
            return;
        }
        this.postSeen = true;
        final Snapshot checked = s;
        if (s.timestamp < this.startTime) {
            if (this.minAcceptedTime == this.startTime) {
                this.seal(true, "Post-screenshot");
            }
            return;
        }
        final Snapshot compared = s;
        if (s.timestamp > this.minAcceptedTime || this.grabbed == null) {
            final Snapshot newest = s;
            this.setGrabbed(s);
        }
        this.seal(true, "Post-screenshot");
    }

    public final void grabAfterDelay(final ScreenProvider screens) {
        long sleepTime = 0L;
        synchronized (this) {
            // A frame already delivered by the listener is saved at once, without forced export.
            if (this.grabbed != null && !this.sealed) {
                this.seal(false, "Screenshot");
                return;
            }
            // Negative when the start time has passed, so no sleep follows.
            sleepTime = this.startTime - System.currentTimeMillis();
        }
        if (sleepTime > 0L) {
            ImageStudioHelpers.sleep(sleepTime);
        }
        Snapshot screen = null;
        final long screenReqStart = System.currentTimeMillis();
        // Polls for at most 10000 ms, stopping at the first frame whose name matches the key.
        while (System.currentTimeMillis() - screenReqStart < 10000L) {
            screen = Snapshot.of(screens.getScreen(false));
            final Snapshot received = screen;
            final Snapshot checked = screen;
            if (screen.name.equals(this.screenKey)) {
                break;
            }
        }
        synchronized (this) {
            // A frame delivered by the listener during the sleep or polling is kept in place of
            // the polled one.
            if (this.grabbed == null) {
                this.setGrabbed(screen);
            }
            this.seal(false, "Delayed screenshot");
        }
    }

    public final String toString() {
        return this.name;
    }

    private synchronized void seal(final boolean forceExportOnClientRun, final String imageType) {
        if (this.sealed) {
            return;
        }
        this.sealed = true;
        ListenerRegistry.getInstance().removeListener(this.toString());
        final Date startTimeDt = new Date(this.startTime);
        // Moving startTime to Long.MAX_VALUE makes onImageReceived reject every later frame.
        this.startTime = Long.MAX_VALUE;
        final String logLine = this.params.containsKey("logLine") ? (" for step " + this.params.get("logLine")) : "";
        // With nothing held, the grabber stays sealed, logs an error and is not removed from the
        // controller.
        if (this.grabbed == null) {
            Logger.getLogger(this.controller.getClass().getName()).error("Nothing saved" + logLine + " as grabbed == null");
            return;
        }
        this.saveGrabbed(forceExportOnClientRun, imageType, startTimeDt);
        this.grabbed = null;
        // Only forced seals remove the grabber from the controller's list.
        if (forceExportOnClientRun) {
            this.controller.removeFromDelayedScreenGrabbers(this);
        }
    }

    private synchronized void saveGrabbed(final boolean forceExportOnClientRun, final String imageType, final Date startTimeDt) {
        // Keeps the same selection from being written twice, e.g. by the temporary save and then
        // by seal.
        if (this.saved) {
            return;
        }
        final String logLine = this.params.containsKey("logLine") ? (" for step " + this.params.get("logLine")) : "";
        final File outFile = this.controller.saveImage(this.grabbed, this.saveSpec, this.params, "outFile2", forceExportOnClientRun);
        // The logged times are minute:second:millisecond, next to the frame index and output file
        // name.
        final String msg = String.format("%s @%tM:%<tS:%<tL(#%d) saved into file %s%s when minAcceptedTime=%tM:%<tS:%<tL", imageType, new Date(this.minAcceptedTime), this.grabbed.index, outFile.getName(), logLine, startTimeDt);
        Logger.getLogger(this.controller.getClass().getName()).info(msg);
        // Keep only the metadata of the saved image
        final Snapshot grabbed = this.grabbed;
        final Snapshot indexSource = this.grabbed;
        final int index = this.grabbed.index;
        final Snapshot nameSource = this.grabbed;
        final String name = this.grabbed.name;
        final Snapshot timeSource = this.grabbed;
        this.grabbed = new Snapshot(null, index, name, this.grabbed.timestamp);
        this.saved = true;
    }

    private synchronized void setGrabbed(final Snapshot s) {
        final Snapshot newest = s;
        // Later frames must be older than this one yet still at or after startTime.
        this.minAcceptedTime = s.timestamp;
        this.grabbed = s;
        this.saved = false;
    }
}
