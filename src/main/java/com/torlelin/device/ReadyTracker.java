package com.torlelin.device;

import com.torlelin.utils.Callback;
import com.torlelin.utils.ResultBuffer;
import com.torlelin.utils.SignalWaiter;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Ready tracker provides a notification mechanism to indicate that all the
 * pending chunks have been received.
 * 
 */
final class ReadyTracker {

	/**
	 * Map from index of the chunk to the result buffer.
	 */
	private Map<Integer, ResultBuffer> chunks;
	/**
	 * Callback that is told about the received chunks.
	 */
	private Callback limiter;
	/**
	 * Number of chunks completed.
	 */
	private int chunkCount;
	/**
	 * Max received chunk index.
	 */
	private int maxChunk;
	/**
	 * Lowest received chunk index.
	 */
	private int minChunk;

	/**
	 * The number of packets pending of processing.
	 */
	AtomicInteger pendingCount;

	/**
	 * Lock that pair with pendingCount.
	 */
	private SignalWaiter waitLock;

	/**
	 * Whether the limiter is enabled.
	 */
	private boolean enabled;

	/**
	 * Create new instance of ready tracker.
	 * 
	 * @param limiter the callback to notify.
	 */
	ReadyTracker(Callback limiter) {
		chunks = new HashMap<>();
		chunkCount = 0;
		minChunk = -1;
		maxChunk = 0;
		pendingCount = new AtomicInteger(0);
		this.waitLock = new SignalWaiter();
		enabled = true;
		this.limiter = limiter;
		if (limiter != null) {
			// The limiter range is 0 to 2^30; updateLimit scales progress into it.
			this.limiter.setRange(0, 1073741824);
		}
	}

	/**
	 * Release pending count when finishing one task.
	 */
	final void release() {
		// Waiters are signalled at zero. Extra releases push the count negative and still signal.
		if (pendingCount.decrementAndGet() <= 0) {
			// nothing pending anymore: wake the waiters
			waitLock.signal();
		}
	}

	/**
	 * Await all pending responses and log an error if no chunk was received
	 * for the latest 30000 ms.
	 * 
	 * @param waitTime
	 *            in milliseconds
	 */
	final void awaitReady(long waitTime) {
		int step = 0;
		try {
			while (true) {
				int oldChunkCount = getChunkCount();
				step = 1;
				// Each round waits up to 30 s. Waiting continues only while the completed chunk
				// count keeps growing.
				waitLock.await(30000L);
				step = 2;
				if (pendingCount.get() <= 0) {
					return;
				}
				// Else :: we still have pending requests.
				step = 3;
				int chunkCount1 = getChunkCount();
				// No new chunk in a full round means waiting stops and an error is logged, even
				// with requests still pending.
				if (chunkCount1 <= oldChunkCount) {
					break;
				}
				// Else :: chunk count has changed, we should wait more...
			}
			step = 4;
			HybridWebElement.log
					.error("No chunk has been retrieved for the latest " + 30000L
							+ "ms.");
		} catch (InterruptedException e) {
			HybridWebElement.log.error("Interrupt exception occurred: ", e);
		} catch (Throwable e) {
			// step shows how far the last round got before the failure.
			HybridWebElement.log.error("waitUntilEverythingReady() failed in step " + step, e);
		}
	}

	/**
	 * Remove chunk from the chunk's map.
	 * 
	 * @param index
	 *            the index of the chunk to remove
	 */
	public synchronized void removeChunk(String index) {
		// The index arrives as a number string; "3.0" maps to 3. A non-numeric string throws
		// NumberFormatException.
		int chunkIndex = Double.valueOf(index).intValue();
		if (chunks.containsKey(chunkIndex)) {
			chunks.remove(chunkIndex);
		}
	}

	/**
	 * Put chunk in map and update the known chunk range.
	 *
	 * @param chunkIndex
	 *            int
	 * @param result
	 *            ResultBuffer
	 */
	final synchronized void putChunk(int chunkIndex, ResultBuffer result) {
		// On the second arrival of an index, the stored text is copied into the new buffer and the
		// chunk counts as completed. The new buffer is not stored.
		if (chunks.containsKey(chunkIndex)) {
			result.set(chunks.get(chunkIndex).toString());
			incrementChunkCount();
		} else {
			chunks.put(chunkIndex, result);
		}
		boolean changed = false;
		// minChunk -1 means no chunk has been seen yet.
		if (chunkIndex < minChunk || minChunk < 0) {
			minChunk = chunkIndex;
			changed = true;
		}
		// maxChunk holds the highest index minus one; for example, index 5 sets 4.
		if (chunkIndex - 1 > maxChunk) {
			maxChunk = chunkIndex - 1;
			changed = true;
		}
		if (changed) {
			updateLimit();
		}
	}

	/**
	 * Set a chunk data.
	 *
	 * @param chunkIndex
	 *            int
	 * @param result
	 *            String
	 */
	final synchronized void setChunk(int chunkIndex, String result) {
		// Whichever of putChunk or setChunk comes second for an index counts the chunk as
		// completed.
		if (chunks.containsKey(chunkIndex)) {
			incrementChunkCount();
		} else {
			chunks.put(chunkIndex, new ResultBuffer());
		}
		chunks.get(chunkIndex).set(result);
	}

	/**
	 * Enable or disable the limiter.
	 * 
	 * @param value
	 *            boolean, true disables
	 */
	final synchronized void setEnabled(boolean value) {
		// Inverted: true disables. Re-enabling pushes the current progress at once.
		this.enabled = !value; // inverted
		if (enabled) {
			updateLimit();
		}
	}

	/**
	 * Increment the received chunk count.
	 */
	private void incrementChunkCount() {
		// This runs only from synchronized callers, which hold the lock for the count and the
		// limit.
		chunkCount++;
		updateLimit();
	}

	/**
	 * @return The number of completed chunks
	 */
	private synchronized int getChunkCount() {
		return chunkCount;
	}

	/**
	 * Update the limiter parameters.
	 */
	private void updateLimit() {
		if (limiter == null) {
			return;
		}
		if (!enabled) {
			// Not enabled
			return;
		}
		// Also guards the division below against zero.
		if (maxChunk <= 0) {
			return;
		}
		int chunkSize = 1073741824;
		int firstChunk = Math.max(minChunk, 0);
		int lastChunk = maxChunk;
		int fromIndex = chunkCount + firstChunk;
		if (lastChunk >= fromIndex) {
			// For example, min 0, max 4 and count 2 give size 268435456 and value 536870912, half
			// the range. Because fromIndex never exceeds lastChunk, the product stays within 2^30.
			int size = chunkSize / lastChunk;
			int toIndex = fromIndex * size;
			limiter.setValue(toIndex);
		}
	}
}
