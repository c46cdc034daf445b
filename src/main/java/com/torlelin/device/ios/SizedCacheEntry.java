/*
 * Combines an eviction callback with a size that the cache subtracts on eviction.
 */
package com.torlelin.device.ios;

interface SizedCacheEntry extends EvictionListener {
	public long getSize();
}
