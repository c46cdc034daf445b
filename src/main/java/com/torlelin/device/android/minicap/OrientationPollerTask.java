/*
 * Callable that builds an orientation poller for a device. It prefers a MonitorOrientationPoller;
 * if that poller's monitor script did not start, it falls back to the RotationPoller inside it,
 * run on a schedule, or yields null.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.device.Orientation;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

class OrientationPollerTask implements Callable<OrientationPoller> {
    final MinicapLauncher device;
    final List args;
    final String serial;
    final String initialSize;
    final Orientation orientation;

    OrientationPollerTask(MinicapLauncher device, List args, String serial, String initialSize, Orientation orientation) {
        this.device = device;
        this.args = args;
        this.serial = serial;
        this.initialSize = initialSize;
        this.orientation = orientation;
    }

    public OrientationPoller start() {
        List poller_args = new ArrayList(6);
        // The first five args, plus "-i", form the rotation probe command; a list with fewer than
        // five entries throws.
        for (int i = 0; i < 5; i++)
            poller_args.add(args.get(i));
        poller_args.add("-i");
        ProcessBuilder pb = new ProcessBuilder(poller_args);
        MonitorOrientationPoller poller = new MonitorOrientationPoller(this.device, pb, serial, initialSize, orientation);
        if (poller.isRunning())
            return poller;
        RotationPoller rPoller = poller.getRotationPoller();
        // A fallback with no recorded orientation is stopped, and the task yields null.
        if (rPoller.getOrientation() != null)
            return rPoller.startPolling();
        else
            rPoller.stop();
        return null;
    }

    @Override
    public OrientationPoller call() {
        return this.start();
    }
}
