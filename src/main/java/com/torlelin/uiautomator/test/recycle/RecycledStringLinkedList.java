package com.torlelin.uiautomator.test.recycle;

import java.util.LinkedList;
import java.util.List;

/**
 * A list of output lines taken from a small pool, so that frequent battery reads do not allocate a
 * new list each time; {@link #release()} hands it back, emptied.
 */
public final class RecycledStringLinkedList {
	private static final int POOL_SIZE = 8;
	private static final LinkedList<RecycledStringLinkedList> pool = new LinkedList<>();

	private final List<String> lines = new LinkedList<>();

	private RecycledStringLinkedList() {
	}

	/**
	 * An empty list, from the pool when one is there.
	 */
	public static RecycledStringLinkedList recycle() {
		synchronized (pool) {
			RecycledStringLinkedList list = pool.poll();
			return list != null ? list : new RecycledStringLinkedList();
		}
	}

	public List<String> get() {
		return lines;
	}

	public void release() {
		lines.clear();
		synchronized (pool) {
			if (pool.size() < POOL_SIZE) {
				pool.add(this);
			}
		}
	}
}
