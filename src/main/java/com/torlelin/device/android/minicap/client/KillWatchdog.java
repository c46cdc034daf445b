/*
 * Waits for the future of a kill operation on whatever thread runs it, and logs the outcome. A
 * value still present in the returned reference is logged as a failed kill; interruption, a failed
 * task or a timeout are logged at debug level. It only observes the future and never cancels or
 * retries it.
 */
package com.torlelin.device.android.minicap.client;

import com.torlelin.utils.concurrent.Duration;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

class KillWatchdog implements Runnable {

    KillWatchdog(final MinicapClient owner, final Duration timeout, final Future<? extends AtomicReference<?>> future) {
        this.owner = owner;
        this.timeout = timeout;
        this.future = future;
    }

    @Override
    public void run() {
        // The guard is derived from the timeout by times(50) and bounds the wait; when it expires
        // the future keeps running.
        final Duration guard = timeout.times(50);
        try {
            final AtomicReference<?> process = future.get(guard.ms(), TimeUnit.MILLISECONDS);
            // A non-null value left inside the reference is taken to mean that a process survived
            // the kill.
            if ((process != null) && (process.get() != null)) {
                MinicapClient._log.e(() -> "Killing some running process(-es) of minicap on device#" + owner.deviceId + " seems to have failed");
            }
        } catch (final InterruptedException e) {
            MinicapClient._log.d(() -> "Killing running processes of minicap on device#" + owner.deviceId + " has been interrupted", e);
        } catch (final ExecutionException e) {
            MinicapClient._log.d(() -> "Killing running processes of minicap on device#" + owner.deviceId + " seems to have failed", e);
        } catch (final TimeoutException e) {
            MinicapClient._log.d(() -> "Killing running processes of minicap on device#" + owner.deviceId +
                    " has not finished even during " + guard, e);
        }
    }

    final MinicapClient owner;
    final Future<? extends AtomicReference<?>> future;
    final Duration timeout;
}
