package com.torlelin.utils;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;

/**
 * This class is designed to be used in cases where both
 * a read-lock and a write-lock are needed, but both use
 * the same lock anyway. This lock abides to the contract of a normal
 * <code>ReadWriteLock</code>, but acts like a normal <code>Lock</code>.
 *
 */
class SingleLockReadWriteLock implements ReadWriteLock {

	private final Lock lock = new LockAdapter(this);

	/**
	 * Both views return the same instance, so holding the read lock also blocks writers and other
	 * readers.
	 */
	@Override
	public Lock readLock() {
		return lock;
	}

	@Override
	public Lock writeLock() {
		return lock;
	}

}
