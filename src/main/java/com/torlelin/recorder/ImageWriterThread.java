/*
 * Runs as a background thread that saves queued screenshots one at a time. When the queue is empty
 * it sleeps 100 ms. It exits when stop is set, when interrupted while idle, or when free heap runs
 * low.
 */
package com.torlelin.recorder;

import com.torlelin.logging.LoggerFactory;

import imagestudio.scriptbuilder.LowMemoryHandler;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Writes queued images to disk.
 */
final class ImageWriterThread extends Thread {
	private LinkedBlockingQueue<ScreenshotFile> imageQueue = new LinkedBlockingQueue<ScreenshotFile>();

	public volatile boolean stop = false;

	public ImageWriterThread() {
		super("WriterThread");
	}

	@Override
	public void run() {
		while (!this.stop) {
			// Headroom is unallocated max heap plus free allocated heap. For example, max 512 MB,
			// total 300 MB and free 50 MB gives 262 MB.
			long avail = Runtime.getRuntime().maxMemory()
					- Runtime.getRuntime().totalMemory()
					+ Runtime.getRuntime().freeMemory();

			// less than 10 MB left: hand over to the low memory handling and stop writing
			if (avail / 1000000L < 10L) {
				// Once low memory is handed off, the thread returns and writes nothing further.
				this.setPriority(Thread.MAX_PRIORITY);
				LowMemoryHandler.getInstance().onLowMemory(null);
				return;
			}

			ScreenshotFile image = this.imageQueue.poll();

			if (image == null) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				}

				continue;
			}

			long startTime = System.currentTimeMillis();
			image.save();
			LoggerFactory.getLogger(this.getClass()).debug("Image writing time: " + (System.currentTimeMillis() - startTime));
			System.gc();
			LoggerFactory.getLogger(this.getClass()).debug("Queue size: " + this.imageQueue.size());
		}
	}
}
