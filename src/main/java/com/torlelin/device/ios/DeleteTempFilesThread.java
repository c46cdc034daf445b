/*
 * Calls onEvict on every entry of a node map on its own thread, so a cache reset need not wait for
 * per-entry eviction work.
 */
package com.torlelin.device.ios;

import java.util.HashMap;

class DeleteTempFilesThread extends Thread {
	final MruHashCache owner;
	final HashMap entries;

	DeleteTempFilesThread(MruHashCache owner, String name, HashMap entries) {
		super(name);
		this.owner = owner;
		this.entries = entries;
	}

	@Override
	public void run() {
		for (Object _node : entries.values()) {
			CacheNode node = (CacheNode) _node;

			// A failure on one entry is only logged, so the remaining entries are still evicted.
			try {
				((SizedCacheEntry) node.getData()).onEvict((CacheKey) node.getKey());
			} catch (Throwable t) {
				MruHashCache.log.debug("An error occured wile deleting a chunk file", t);
			}
		}
	}
}
