package com.torlelin.image;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the search threads of one complex identification and waits for them: for the first that
 * finds a result (joinFirst) or for all of them (joinAll).
 */
public class ThreadManager implements SearchThread.SearchListener {
	private final List<SearchThread> threads = new ArrayList<SearchThread>();
	private SearchThread first = null;

	public synchronized void addThread(final SearchThread thread) {
		thread.listener = this;
		threads.add(thread);
	}

	public synchronized boolean hasThreads() {
		return !threads.isEmpty();
	}

	public synchronized void startAll() {
		for (SearchThread thread : threads) {
			if (thread.getState() == Thread.State.NEW) {
				thread.start();
			}
		}
	}

	/**
	 * Waits up to millis until one thread has written a result into the state (a region, or a
	 * count in find-all mode), or until every thread has ended.
	 */
	public synchronized void joinFirst(final long millis, final SearchState state) {
		final long end = System.currentTimeMillis() + millis;
		try {
			while (first == null && state.getResult() == null && anyAlive()) {
				final long left = end - System.currentTimeMillis();
				if (left <= 0) {
					return;
				}
				// Woken by searchFinished; the slice also catches a thread that ended by an exception.
				wait(Math.min(left, 100L));
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Waits up to millis in all for every thread to end. */
	public void joinAll(final long millis) {
		final long end = System.currentTimeMillis() + millis;
		final List<SearchThread> all;
		synchronized (this) {
			all = new ArrayList<SearchThread>(threads);
		}
		try {
			for (SearchThread thread : all) {
				final long left = end - System.currentTimeMillis();
				if (left <= 0) {
					return;
				}
				thread.join(left);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private boolean anyAlive() {
		for (SearchThread thread : threads) {
			if (thread.isAlive()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void searchStarted(final SearchThread thread) {
	}

	@Override
	public synchronized void searchFinished(final SearchThread thread, final SearchState state) {
		if (first == null && (state.getResult() != null || (thread.findAll
				&& (state.elementFound || state.imageFound || state.regionFound)))) {
			first = thread;
		}
		notifyAll();
	}
}
