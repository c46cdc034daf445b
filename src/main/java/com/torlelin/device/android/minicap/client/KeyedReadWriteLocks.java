/*
 * Keeps one ReentrantReadWriteLock per key, created on first lock and never removed. Each lock
 * call returns a LockHandle whose unlock releases the same kind of lock for the same key. Every
 * map access is guarded by synchronizing on the map. Unlocking a key that was never locked logs an
 * error, and findLock returns null.
 */
package com.torlelin.device.android.minicap.client;

import com.torlelin.logging.AppLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class KeyedReadWriteLocks<T> {
    public LockHandle readLock(Object key) {
        // The unchecked cast lets callers pass any object as a key. Keys match by the equals and
        // hashCode that HashMap uses.
        final ReadWriteLock lockManager = lockFor((T) key);
        lockManager.readLock().lock();
        return new ReadLockHandle(this, key);
    }

    public void readUnlock(T key) {
        findLock(key).readLock().unlock();
    }

    public LockHandle writeLock(Object key) {
        final ReadWriteLock lockManager = lockFor((T) key);
        lockManager.writeLock().lock();
        return new WriteLockHandle(this, key);
    }

    public void writeUnlock(T key) {
        findLock(key).writeLock().unlock();
    }

    /**
     * Takes both the instance monitor and the map monitor. The map monitor is the one findLock
     * shares.
     */
    private synchronized ReadWriteLock lockFor(T key) {
        synchronized (locks) {
            return locks.computeIfAbsent(key, k -> new ReentrantReadWriteLock());
        }
    }

    private ReadWriteLock findLock(T key) {
        final ReadWriteLock lock;
        synchronized (locks) {
            lock = locks.get(key);
        }
        if (lock == null) {
            _log.errorLazy(() -> "Cannot find lock by name: " + key);
        }
        return lock;
    }

    private static final AppLogger _log = AppLogger.getLogger(KeyedReadWriteLocks.class);

    private final Map<T, ReadWriteLock> locks = new HashMap<>();
}
