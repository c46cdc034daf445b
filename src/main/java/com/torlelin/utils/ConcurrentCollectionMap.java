/*
 * Builds a MapWithCollection with its own new ReentrantReadWriteLock and true as the third
 * constructor argument.
 */
package com.torlelin.utils;

import java.util.concurrent.locks.ReentrantReadWriteLock;

class ConcurrentCollectionMap<K, V> extends MapWithCollection<K, V> {

  ConcurrentCollectionMap(CollectionAllocator<V> collectionAllocator) {
    super(collectionAllocator, new ReentrantReadWriteLock(), true);
  }

}
