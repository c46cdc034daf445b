/*
 * Handle for a read lock taken through KeyedReadWriteLocks.readLock. If unlock is called more
 * times than the lock was taken, ReentrantReadWriteLock throws IllegalMonitorStateException.
 */
package com.torlelin.device.android.minicap.client;

class ReadLockHandle extends LockHandle {
    final Object key;
    final KeyedReadWriteLocks lockManager;

    ReadLockHandle(KeyedReadWriteLocks lockManager, Object key) {
        super(lockManager);
        this.lockManager = lockManager;
        this.key = key;
    }

    @Override
    public void unlock() {
        lockManager.readUnlock(key);
    }
}
