/*
 * Ring buffer fed by ddmlib's LogCatReceiverTask for a local device. The constructor starts a
 * named reader thread running the task; a LogCatForwarder passes each received batch to every
 * listener in the list. The default listener, a DeviceLogFilterListener, formats the messages and
 * appends them to this buffer.
 */
package com.torlelin.imagestudio.logcat;

import com.android.ddmlib.IDevice;
import com.android.ddmlib.logcat.LogCatReceiverTask;
import com.torlelin.device.android.LogCatListener2;
import com.torlelin.logging.LoggerFactory2;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class LogCatBuffer extends LogBuffer {
    public static Logger _log = LoggerFactory2.getLogger(LogCatBuffer.class);
    AtomicBoolean readerStarted = new AtomicBoolean(false);
    protected LogCatReceiverTask logCatTask = null;
    private IDevice device;
    /**
     * Copy-on-write, so the forwarder can iterate on the reader thread while listeners are added
     * or removed elsewhere.
     */
    List<LogCatListener2> listeners = new CopyOnWriteArrayList<>();

    public LogCatBuffer(IDevice dev, int capacity, String friendlyName) {
        super(capacity);
        device = dev;
        startReader();
        // The friendly name becomes the filter's app name, with no required tags.
        listeners.add(new DeviceLogFilterListener(this, friendlyName));

    }

    public void addListener(LogCatListener2 listener) {
        listeners.add(listener);
    }

    private void startReader() {

        logCatTask = new LogCatReceiverTask(device);

        LogCatForwarder forwarder = new LogCatForwarder(this);
        logCatTask.addLogCatListener(forwarder);
        LogCatReaderThread t = new LogCatReaderThread(this, "LogCatReader of "
                + device.getSerialNumber());

        t.start();
        readerStarted.set(true);
    }

    public void stopSource() {
        logCatTask.stop();
        readerStarted.set(false);

    }

    /**
     * Reflects the flag set on start and cleared by stopSource, not the task's own state.
     */
    public boolean isRunning() {
        return readerStarted.get();
    }

    public void removeListener(LogCatListener2 listener) {
        listeners.remove(listener);
    }

}
