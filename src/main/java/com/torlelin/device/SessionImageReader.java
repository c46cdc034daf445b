package com.torlelin.device;

import com.torlelin.device.android.DrawInstraction;
import com.torlelin.device.android.ScreenDraw;
import com.torlelin.image.ImageUtils;
import com.torlelin.utils.Waiter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

/**
 * Turns incoming screen draws into images. Both queues hold one item, so frames are handed over
 * one at a time.
 */
class SessionImageReader extends Thread {
	final ScreenSession owner;

	public SessionImageReader(ScreenSession owner) {
		super();
		this.owner = owner;
		setName("ImageReader " + owner.deviceInfo);
		// Daemon, so it never keeps the JVM alive.
		setDaemon(true);
	}

	/** True if the thread should terminate */
	private AtomicBoolean stopped = new AtomicBoolean(false);
	private BufferedImage lastImage = null;
	private final BlockingQueue<ScreenDraw> drawQueue = new ArrayBlockingQueue<ScreenDraw>(1);
	private final BlockingQueue<BufferedImage> imageQueue = new ArrayBlockingQueue<BufferedImage>(1);
	private volatile boolean running = false;

	/**
	 * Use this method to get the next image from the queue.
	 */
	public BufferedImage takeImage() throws InterruptedException {
		return takeFromQueue(imageQueue);
	}

	/**
	 * Use this method to enqueue a new draw.
	 */
	public void enqueueDraw(ScreenDraw draw) {
		// Draws are dropped while screenshots are disabled. Otherwise this waits until the draw is
		// queued or the thread is stopped.
		if (owner.screenshotEnabled) {
			offerWithTimeout(drawQueue, draw, -1);
		}
	}

	/**
	 * Use this method to wait for the thread to start reading draw operations.
	 */
	public boolean waitUntilRunning(long timeout) {
		long start = System.currentTimeMillis();
		// Polls every 50 ms. running becomes true after the first draw that bears a screenshot.
		while (!running) {
			Waiter.sleep(50);
			if (System.currentTimeMillis() - start > timeout) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void run() {
		while (!stopped.get()) {
			try {
				owner.currentDraw = takeFromQueue(drawQueue);
				if ((owner.currentDraw != null) && owner.currentDraw.doesBearsScreenShot()) {
					BufferedImage result = null;
					if (owner.currentDraw.getInstractions() != null) {
						// Reset draws decode a full frame. Other draws paint changed tiles onto a
						// copy of lastImage. A delta before any reset finds lastImage null; the
						// exception is logged and the loop goes on.
						if (owner.currentDraw.isReset()) {
							result = ScreenSession.decodeDraw(owner.currentDraw);
						} else {
							result = ImageUtils.copy(lastImage);
							for (int i = 0; i < owner.currentDraw.getInstractions().length; i++) {
								DrawInstraction instraction = owner.currentDraw.getInstractions()[i];
								if (!instraction.isSame()) {
									BufferedImage sourceImage = ImageIO.read(new ByteArrayInputStream(
											instraction.getData()));
									if (owner.currentDraw.getRate() != 1) {
										sourceImage = ImageUtils.resize(sourceImage,
												owner.currentDraw.getRate() * sourceImage.getWidth(), 
												owner.currentDraw.getRate() * sourceImage.getHeight());
									}
									// Tile offsets are scaled by the same rate as the tile: x=10
									// at rate 2 lands at 20.
									result.getGraphics().drawImage(sourceImage, owner.currentDraw.getRate() * instraction.getX(),
											owner.currentDraw.getRate() * instraction.getY(), null);
								}
							}
						}
						// lastImage keeps the unrotated frame, because later tiles are placed in
						// unrotated coordinates.
						lastImage = result;
						// Apply the configured rotation
						result = owner.applyRotation(result);
						// We shouldn't block indefinitely since the owner might
						// not pull for a long time (i.e. when there is no change)
						offerWithTimeout(imageQueue, result, 2000);
					}
					// First time we receive an image means we're running
					running = true;
				} else {
					// Sleep for a while since we're working against empty
					// parameters
					Waiter.sleep(100);
				}
			} catch (Exception err) {
				// Checked here so an exception raised while shutting down ends the thread quietly.
				if (stopped.get()) {
					ScreenSession._log.info("stop ImageReader thread");
					return;
				}
				ScreenSession._log.error("ImageReader thread Exception", err);
				ScreenSession._log.info("continue ImageReader thread");
				Waiter.sleep(150);
			}
		}
	}

	public void requestStop() {
		stopped.set(true);
	}

	/**
	 * A more interruptable version of the {@link BlockingQueue#offer(Object)} method.
	 */
	private <T> void offerWithTimeout(BlockingQueue<T> queue, T element, long timeout) {
		try {
			long end = System.currentTimeMillis() + timeout;
			// A timeout <= 0 retries until the element is offered or the thread stops. Otherwise
			// it gives up after about timeout ms and the element is dropped.
			while (!stopped.get() && !queue.offer(element, 50, TimeUnit.MILLISECONDS)
					&& ((timeout <= 0) || (System.currentTimeMillis() < end))) {
				// Keep trying... We mustn't block indefinitely since we need
				// to
				// allow stopping
			}
		} catch (InterruptedException e) {
			ScreenSession._log.error("interruptablePut() is interrupted", e);
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * A more interruptable version of the {@link BlockingQueue#take()} method.
	 */
	private <T> T takeFromQueue(BlockingQueue<T> queue) throws InterruptedException {
		T result = null;
		// Returns null once stopped, so callers must handle null, as run() does.
		while (!stopped.get() && result == null) {
			result = queue.poll(50, TimeUnit.MILLISECONDS);
		}
		return result;
	}

}
