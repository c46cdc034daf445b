/*
 * Declares a callback that receives the key of an evicted cache entry.
 */
package com.torlelin.device.ios;

interface EvictionListener {
	public void onEvict(CacheKey key);
}
