/*
 * Factory contract that produces a new Collection for values of type V.
 */
package com.torlelin.utils;

import java.util.Collection;

public interface CollectionAllocator<V> {
  Collection<V> allocateCollection();
}
