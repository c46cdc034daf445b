/*
 * Keeps a bounded cache in most-recently-used order: the index maps keys to linked nodes, head is
 * the latest used and tail is the next evicted. get and put move a hit to the head, put evicts
 * from the tail when full, and evicted values stay reachable through soft references until they
 * are collected.
 */
package com.torlelin.device.ios;

import com.torlelin.logging.AppLogger;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.tuple.Pair;

class MruHashCache<K extends CacheKey, T extends SizedCacheEntry> {
	static final AppLogger log = AppLogger.forClass(MruHashCache.class).withTag("morgan");

	private HashMap<K, CacheNode<K, T>> nodeIndex;
	private Map<K, Reference<T>> softRefs = new HashMap<>();
	private CacheNode<K, T> head, tail;
	private AtomicInteger capacity;
	private AtomicLong totalSize;
	private AtomicBoolean cleared = new AtomicBoolean(false);
	private ReentrantLock lock = new ReentrantLock();
	private EvictionListener evictionListener;
	private int initialCapacity;

	MruHashCache(int initialCapacity) {
		this.initialCapacity = initialCapacity;
		initialize(initialCapacity);
	}

	public synchronized T get(final K key) {
		T rc = null;

		// Methods are both synchronized and take this lock; nested calls such as size() inside put
		// reacquire it, which ReentrantLock allows for the same thread.
		lock.lock();
		try {
			CacheNode<K, T> node = nodeIndex.get(key);

			if (null != node) {
				if (node != head) {
					unlinkNode(node);

					node.attachAfter(head);
					head = node;
				}

				rc = node.getData();
			} else {
				// A miss in the index can still return an evicted value whose soft reference has
				// not been cleared; such a hit is not put back into the list.
				Reference<T> ref = softRefs.get(key);

				rc = (ref == null) ? null : ref.get();
			}
		} finally {
			lock.unlock();
		}

		return rc;
	}

	public synchronized Pair<T, Boolean> put(final K key, T data) {
		lock.lock();
		try {
			CacheNode<K, T> node = nodeIndex.get(key);

			if (null != node) {
				if (node != head) {
					unlinkNode(node);

					node.attachAfter(head);
					head = node;

					log.debug("Forwarding node " + key);
				}

				// An existing key keeps its old data: the new data is dropped and the stored value
				// is returned with true.
				return Pair.of(node.getData(), true);
			}

			node = new CacheNode<>(key, data);

			Pair<T, Boolean> rc = Pair.of(data, false);

			// The first node becomes both head and tail; otherwise tail entries are evicted until
			// there is room, e.g. capacity 3 with 3 entries evicts one, so the index holds 3 after
			// insertion.
			if (size() == 0) {
				tail = node;
			} else while (size() >= capacity.get()) evictNode(tail);

			node.attachAfter(head);
			head = node;

			nodeIndex.put(key, node);
			return rc;
		} finally {
			lock.unlock();
		}
	}

	public int size() {
		lock.lock();
		try {
			return nodeIndex.size();
		} finally {
			lock.unlock();
		}
	}

	public void addToTotalSize(int added) {
		totalSize.addAndGet(added);
	}

	public int getCapacity() {
		return capacity.get();
	}

	public void reset() {
		lock.lock();
		try {
			HashMap<K, CacheNode<K, T>> index = this.nodeIndex;

			// The old index stays in a local so its entries can be evicted on the daemon thread
			// while the cache restarts empty with totalSize at zero.
			initialize(initialCapacity);

			Thread t = new DeleteTempFilesThread(this, "MRUHashCache_DeleteAllTempFiles", index);
			t.setDaemon(true);
			t.setPriority(Thread.MIN_PRIORITY);
			t.start();
		} finally {
			lock.unlock();
		}
	}

	private void initialize(int initialCapacity) {
		this.head = this.tail = null;
		this.capacity = new AtomicInteger(initialCapacity);
		this.nodeIndex = new HashMap<>(initialCapacity);
		this.totalSize = new AtomicLong(0);
	}

	public long getTotalSize() {
		return totalSize.get();
	}

	public void clearAll() {
		this.cleared.set(true);
		reset();
	}

	public void setEvictionListener(EvictionListener listener) {
		this.evictionListener = listener;
	}

	public synchronized void notifyEvicted(K key) {
		if (evictionListener != null) evictionListener.onEvict(key);
	}

	public synchronized void onFlush() {
	}

	private synchronized void unlinkNode(CacheNode<K, T> node) {
		if (tail == node) tail = node.getPrevious();
		else node.unlink();
	}

	private synchronized void evictNode(CacheNode<K, T> node) {
		unlinkNode(node);
		nodeIndex.remove(node.getKey());

		if (node != null) {
			if (node.getData() != null)
				totalSize.addAndGet(-node.getData().getSize());

			notifyEvicted(node.getKey());
			node.getData().onEvict(node.getKey());

			// With capacity 3 and 4 soft references, all are dropped before this one is added,
			// leaving 1.
			if (softRefs.size() > capacity.get()) softRefs.clear();
			softRefs.put(node.getKey(), new SoftReference<>(node.getData()));
		}
	}
}
