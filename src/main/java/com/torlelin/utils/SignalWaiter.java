package com.torlelin.utils;

/**
 * A one-shot signal between threads: {@link #await(long)} blocks until another thread calls
 * {@link #signal()} or the time runs out. A signal given before the wait is not lost; the wait
 * that sees it uses it up, and {@link #reset()} drops one that nobody waited for.
 */
public class SignalWaiter {

	private boolean signalled = false;

	public synchronized void signal() {
		signalled = true;
		notifyAll();
	}

	public void resume() {
		signal();
	}

	public synchronized void reset() {
		signalled = false;
	}

	/**
	 * Waits up to timeout milliseconds (0 waits without limit) for the signal.
	 *
	 * @return true when signalled, false when the time ran out
	 */
	public synchronized boolean await(long timeout) throws InterruptedException {
		long deadline = System.currentTimeMillis() + timeout;
		while (!signalled) {
			if (timeout <= 0) {
				wait();
				continue;
			}
			long left = deadline - System.currentTimeMillis();
			if (left <= 0) {
				return false;
			}
			wait(left);
		}
		signalled = false;
		return true;
	}

	public boolean waitFor(long timeout) throws InterruptedException {
		return await(timeout);
	}
}
