/*
 * Defines a cache key that exposes its identity as a byte array.
 */
package com.torlelin.device.ios;

interface CacheKey {
	public byte[] getBytes();
}
