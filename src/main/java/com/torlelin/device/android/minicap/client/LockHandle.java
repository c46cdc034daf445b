/*
 * Base of the handles that KeyedReadWriteLocks returns. unlock releases the lock that was taken
 * when the handle was made.
 */
package com.torlelin.device.android.minicap.client;

public abstract class LockHandle {
    public LockHandle(KeyedReadWriteLocks manager) {
        lockManager = manager;
    }

    public abstract void unlock();

    final KeyedReadWriteLocks lockManager;
}
