/*
 * Handle for a write lock taken through KeyedReadWriteLocks.writeLock. If unlock is called more
 * times than the lock was taken, ReentrantReadWriteLock throws IllegalMonitorStateException.
 */
package com.torlelin.device.android.minicap.client;

class WriteLockHandle extends LockHandle {
    final Object key;
    final KeyedReadWriteLocks lockManager;

    WriteLockHandle(KeyedReadWriteLocks lockManager, Object key) {
        super(lockManager);
        this.lockManager = lockManager;
        this.key = key;
    }

    @Override
    public void unlock() {
        lockManager.writeUnlock(key);
    }
}
