/*
 * Pairs a ReentrantLock with a millisecond timestamp and a fixed owning ProvisionProfileInfo. The
 * timestamp and the lock can be replaced through setters, while the owner is final.
 */
package com.torlelin.device.ios.profile;

import java.util.concurrent.locks.ReentrantLock;

class TimestampedLock {

    private long timestamp;
    private ReentrantLock lock;
    final ProvisionProfileInfo owner;

    public TimestampedLock(ProvisionProfileInfo owner) {
        this.owner = owner;
        // Starts at the creation time in epoch milliseconds.
        this.timestamp = System.currentTimeMillis();
        this.lock = new ReentrantLock();
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public ReentrantLock getLock() {
        return lock;
    }

    public void setLock(ReentrantLock lock) {
        this.lock = lock;
    }
}
