package com.torlelin.device;

import com.torlelin.config.AgentFlags;
import com.torlelin.data.LRUMap;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.dump.xml.SimpleDumpNode;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.Waiter;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.log4j.Logger;

/**
 *         The producer class for DumpEntry. Using a producer/consumer pattern to avoid having redundant dumps.
 *         A dump of a device takes some time to be generated, so if dumpEntry.isOld and someone calls it, it will
 *         wait for the time the producer takes to refresh the dump, instead of refreshing it. This class uses
 *         notifier/observer
 *
 *         This class cannot be extended
 */
public class DumpProducer extends Thread {
    /**
     * If no request arrives within this window, the producer thread stops producing and waits for
     * the next request.
     */
    private static final long MAX_DUMP_AGE_MS = 15 * 1000;//How long dumps are "fresh"
    /**
     * Dumps start at least this far apart. For example, with the last dump at 10000 and the next
     * loop at 10200, the thread sleeps 300 ms first.
     */
    private static final long MIN_DUMP_INTERVAL_MS = 500;//Minimal interval between dumps

    // Time when last request was made
    private long lastRequestTime = 0;
    // Time when last dump was completed
    private long lastDumpTime = 0;
    // The last DumpEntry made
    private DumpEntry latestDump = null;

    //A cache of the last dumps to prevent redundant dumps, each entry will be used by the user holding it
    private static Map<String, DumpEntry> dumpCache = LRUMap.createLRUMap(20);

    private final Object requestLock = new Object(); // a lock to notify the producer of new requests
    private final Object dumpLock = new Object(); // a lock to notify the consumer that there is a dump ready
    private final WeakReference<Device> deviceRef;
    private final Logger log = Logger.getLogger(DumpProducer.class);
    private boolean stopped = false;
    private boolean forceNextDump = false;
    private volatile boolean isRunning = false;

    /**
     * One producer per device serial number. Entries are removed only by stopFor.
     */
    private static ConcurrentMap<String, DumpProducer> producers = new ConcurrentHashMap<>();

    static {
        if (AgentFlags.uftAddon) {
            dumpCache = LRUMap.createLRUMap(20);
        }
    }

    /**
     * computeIfAbsent returns the same instance to concurrent callers for one serial. The thread
     * is not started here but on the first waitForDump.
     */
    public static DumpProducer forDevice(Device device) {
        return producers.computeIfAbsent(device.getSerialNumber(), (serial) -> new DumpProducer(device));
    }

    /**
     * Daemon, so an idle producer does not keep the JVM alive. The weak reference lets the device
     * be collected; after that isDeviceAvailable is false.
     */
    private DumpProducer(Device device) {
        super("dump.thread." + device.getDeviceInfo().getSerialNumber());
        setDaemon(true);
        deviceRef = new WeakReference<>(device);
    }

    /**
     * Available means the device is still referenced and its state is neither Error nor Offline.
     */
    private boolean isDeviceAvailable() {
        Device device;
        return (device = deviceRef.get()) != null && !device.getState().equals(DeviceStatus.Error) &&
                !device.getState().equals(DeviceStatus.Offline);
    }

    /**
     * This method is used to produce dumps.
     * @param maxAge Maximum age of the returned dump in millis
     * @param timeout Maximum time to wait in millis
     * @return The last dump produced, or null if the device isn't connected or couldn't produce a dump
     */
    public ViewNode getDump(long maxAge, long timeout) {
        if (!isDeviceAvailable()) {
            return null;
        }
        DumpEntry ret = waitForDump(maxAge, timeout);
        return ret != null ? ret.dump : null;
    }

    /**
     * Returns null when the device is unavailable, or when no new dump was published during the
     * wait.
     */
    public DumpEntry waitForDump(long maxAge, long timeout) {
        // start() runs at most once per producer, because a second Thread.start() throws
        // IllegalThreadStateException.
        synchronized (this) {
            if (!isRunning) {
                start();
                isRunning = true;
            }
        }

        if (!isDeviceAvailable()) {
            return null;
        }
        // Marks recent demand so needsRefresh keeps the producer from idling for the next
        // MAX_DUMP_AGE_MS.
        lastRequestTime = System.currentTimeMillis();
        // Snapshot taken before waking the producer. Comparing it afterwards tells whether a new
        // dump was published during the wait.
        long lastCaptureTime = lastDumpTime;
        //Notify the producer thread, if it has done its job (lock is free), proceed to consumption phase,
        // do nothing if it hasn't

        synchronized (requestLock) {
            try {
                requestLock.notifyAll();
            } catch (Exception e) {
                log.error("", e);
                throw e;
            }
        }
        //Consuming phase
        synchronized (dumpLock) {
            // For example, lastDumpTime 10000, maxAge 2000 and now 11500 returns the cached entry.
            // A maxAge of 0 or less always falls through to waiting.
            if (lastDumpTime + maxAge > System.currentTimeMillis()) {
                return latestDump;
            }
            //If latest capture is older than requested age, wait for a fresh dump or a timeout to expire
            try {
                // Guards against wait(0), which would block until notified with no limit. With
                // timeout 0 or less the result is null unless a dump completed since the snapshot.
                if (timeout > 0)
                    dumpLock.wait(timeout);
                // An unchanged timestamp covers both an elapsed timeout and a wake-up from
                // signalStop.
                if (lastCaptureTime == lastDumpTime) {
                    return null; // dump not made, return null
                }
                //TODO : We might want to check the dump's age and return null if it is older accordingly
                return latestDump; //We made a new dump, return it
            } catch (InterruptedException e) {
                log.error("", e);
                return null;
            }
        }
    }

    /**
     * stopped is set under requestLock so the producer sees it after waking. Waiting consumers are
     * also released; they get null because no dump was published.
     */
    private void signalStop() {
        synchronized (requestLock) {
            stopped = true;
            requestLock.notifyAll();
        }
        synchronized (dumpLock) {
            dumpLock.notifyAll();
        }
    }

    /**
     * The producer's thread body
     */
    @Override
    public void run() {
        while (true) {
            try {
                //First check if the device is gone or if there's a user waiting on dump, wait if not
                if (needsRefresh()) {
                    synchronized (requestLock) {
                        // Re-checked under the lock. A request that arrived between the first
                        // check and taking the lock has already notified, and waiting would miss
                        // it.
                        if (!stopped && needsRefresh()) {
                            requestLock.wait();
                        }
                        if (stopped) {
                            return;
                        }
                    }
                }
                //If we're here, there's a dump to produce
                long timeBeforeRefresh = System.currentTimeMillis();
                if (timeBeforeRefresh - lastDumpTime < MIN_DUMP_INTERVAL_MS) { //Wait with minimal dump interval
                    Waiter.sleep(MIN_DUMP_INTERVAL_MS - (timeBeforeRefresh - lastDumpTime));
                }
                //Refresh the dump

                forceNextDump = false;
                produceDump();
            } catch (Exception e) {
                // Failures, including a null dump, are logged and the loop continues. Only the
                // stopped flag ends the thread.
                log.error("Error in producer dump thread", e);
            }
        }
    }

    private boolean needsRefresh() {
        return !isDeviceAvailable() || (!forceNextDump && lastRequestTime + MAX_DUMP_AGE_MS < System.currentTimeMillis());
    }

    private void produceDump() {
        Device device = deviceRef.get();
        if (device == null) {
            return;
        }
        // Taken before the capture, so a dump's age counts from when capturing began.
        long currentTime = System.currentTimeMillis();
        ViewNode lastDump = device.getDump(DumpOptions.builder().includeHidden(false).compressed(true).includeWebViews(false).build());
        if (lastDump == null) {
            throw new InternalException(null, "dump is null", "DEVICE_INTERACTION");
        }
        String activity = "default";
        try {
            if (device instanceof AndroidDeviceApi) { // getting the name of the active activity. mainly needed for android
                Map<String, String> properties = ((AndroidDeviceApi) device).getProperties();
                activity = properties.get("activity");
                if (activity == null) {
                    activity = properties.get("application");
                }
            } else if (device instanceof ExtendedDevice) {
                Map<AppInfoKey, String> webValues = ((ExtendedDevice) device).getWebValues();
                activity = webValues.get(AppInfoKey.BUNDLE_DYSPLAY_NAME);
                if (activity == null) {
                    activity = webValues.get(AppInfoKey.BUNDLE_IDENTIFIER);
                }
            }
        } catch (Exception e) {
            log.warn("Failed to get running app info", e);
        }
        // Overwrites the dump's activity only when a specific name was found, or when the dump
        // carries none.
        if (lastDump.getActivity() == null || (activity != null && !"default".equals(activity))) {
            ((SimpleDumpNode) lastDump).setActivity(activity);
        }

        //set dump of all webviews if there were any.
        if (device.isScreenOn()) {
            List<ViewNode> webViewDumps = new LinkedList<>();
            IosSessionHolder.getCurrentDevice().collectChildren(lastDump, webViewDumps);
            webViewDumps.forEach(ViewNode::refresh);
        }

        DumpElement.markOnScreen(lastDump, device.getScreenBounds());

        DumpElement.markTopLevel(lastDump);

        // Keyed by dump source, so an identical source reuses the existing DumpEntry instead of a
        // new one. The cache keeps 20 entries.
        DumpEntry newDump = dumpCache.computeIfAbsent(lastDump.getSource(), (String k) -> new DumpEntry(lastDump.getSource(), lastDump));

        // latestDump and lastDumpTime change together under dumpLock, which consumers hold while
        // reading both.
        synchronized (dumpLock) {  // Setting the updated dump and notifying the consumers that the dump is ready
            latestDump = newDump;
            lastDumpTime = currentTime;
            dumpLock.notifyAll();
        }
    }

    public void setForceNextDump(boolean forceNextDump) {
        this.forceNextDump = forceNextDump;
    }

    /**
     * Removed before stopping, so a later forDevice call creates a new producer.
     */
    public static void stopFor(Device device) {
        DumpProducer producer = producers.remove(device.getSerialNumber());
        if (producer != null)
            producer.signalStop();
    }
}
