package com.torlelin.device.ios;

/**
 * An entry of the recency list of MruHashCache: its key, its data and its neighbours. The node
 * before is the newer entry, the node after is the older one.
 */
class CacheNode<K, T> {
	private final K key;
	private final T data;
	private CacheNode<K, T> previous;
	private CacheNode<K, T> next;

	CacheNode(K key, T data) {
		this.key = key;
		this.data = data;
	}

	K getKey() {
		return key;
	}

	T getData() {
		return data;
	}

	CacheNode<K, T> getPrevious() {
		return previous;
	}

	/**
	 * Puts this node in front of the given one (the current head), so that it becomes the newest;
	 * a null node leaves this one alone in the list.
	 */
	void attachAfter(CacheNode<K, T> older) {
		previous = null;
		next = older;
		if (older != null) {
			older.previous = this;
		}
	}

	/**
	 * Takes this node out of the list, joining its neighbours.
	 */
	void unlink() {
		if (previous != null) {
			previous.next = next;
		}
		if (next != null) {
			next.previous = previous;
		}
		previous = null;
		next = null;
	}
}
