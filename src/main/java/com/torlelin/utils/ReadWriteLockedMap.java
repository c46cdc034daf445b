/*
 * A MapWithCollection whose read and write locks are one shared lock, so reads and writes exclude
 * each other.
 */
package com.torlelin.utils;

class ReadWriteLockedMap<K,V> extends MapWithCollection<K,V> {

	ReadWriteLockedMap(CollectionAllocator<V> allocator) {
		super(allocator, new SingleLockReadWriteLock(), false);
	}

}
