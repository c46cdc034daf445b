package com.torlelin.device.android;

import com.torlelin.logging.timing.TimedLogger;
import com.torlelin.utils.ResultBuffer;
import com.torlelin.utils.SignalWaiter;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Level;

/**
 * Reads one line from outer's reader on a worker thread and stores it in result.
 */
class AndroidDeviceControl$1 implements Runnable {
    final ResultBuffer result;
    final AtomicBoolean running;
    final SignalWaiter waiter;
    final AndroidDeviceControl outer;

    AndroidDeviceControl$1(AndroidDeviceControl this$0, ResultBuffer resultBuffer, AtomicBoolean atomicBoolean, SignalWaiter signalWaiter) {
        this.outer = this$0;
        this.result = resultBuffer;
        this.running = atomicBoolean;
        this.waiter = signalWaiter;
    }

    @Override
    public void run() {
        TimedLogger timer = new TimedLogger(AndroidDeviceControl._log, Level.DEBUG);
        if (timer.stopWatch != null) {
            timer.stopWatch.start();
        }
        try {
            String str = this.outer.reader.readLine();
            this.result.set(str);
        }
        catch (IOException ex) {
            AndroidDeviceControl._log.error("instrumentation reader exception", ex);
        }
        finally {
            try {
                this.running.set(false);
                this.waiter.resume();
                timer.logElapsed("Task has worked %dms");
            }
            catch (Throwable ignored) {
            }
        }
    }
}
