/*
 * Turns incoming screen DTOs into BufferedImages through two one-slot queues. newScreen hands each
 * DTO to ImageReaderThread, which decodes, rate-scales and rotates it into imageQueue, where
 * getImage and takeImage collect it. Every queue wait polls or offers in 50 ms slices and rechecks
 * the shared stopped flag, so stopListening ends all of them. running becomes true after the
 * reader handles its first DTO, and getImage waits up to its timeout for that. The reader thread
 * is started through either startListening or start.
 */
package com.torlelin.device.android;

import com.torlelin.cloudagent.device.ScreenListener;
import com.torlelin.cloudagent.device.ws.ScreenDataDTO;
import com.torlelin.image.ImageUtils;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.Waiter;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScreenImageListener implements ScreenListener {
	private final ImageReaderThread reader;
	private final int angle;
	String label;
	final BlockingQueue<ScreenDataDTO> dtoQueue = new ArrayBlockingQueue<ScreenDataDTO>(
			1);
	final BlockingQueue<BufferedImage> imageQueue = new ArrayBlockingQueue<BufferedImage>(
			1);
	volatile boolean running = false;
	AtomicBoolean stopped = new AtomicBoolean(false);

	public ScreenImageListener(final String label, final int angle) {
		this.label = label;
		this.angle = angle;
		reader = new ImageReaderThread(this);
	}

	@Override
	public void startListening() {
		// A Thread can be started only once, so calling both startListening and start throws
		// IllegalThreadStateException.
		reader.start();
	}

	@SneakyThrows
	public static BufferedImage decodeResetImage(ScreenDraw d, boolean synched) {
		BufferedImage result = null;
		synchronized (d) {
			// With synched set, the decoded image is cached on the reset instruction and reused,
			// and the lock on d stops two threads decoding at once. The rate scaling below is
			// applied to each returned copy and is not cached.
			result = synched ? d.getResetInstraction().getImage() : null;
			if (result == null) {
				result = ImageIO.read(new ByteArrayInputStream(d
						.getResetInstraction().getData()));
				if (synched) {
					d.getResetInstraction().setImage(result);
				}
			}
		}
		final int rate = d.getRate();
		if (rate != 1) {
			result = ImageUtils.resize(result, result.getWidth() * rate,
					result.getHeight() * rate);
		}
		return result;
	}

	@SneakyThrows
	public static BufferedImage decodeImage(ScreenDataDTO dto) {
		BufferedImage result;
		synchronized (dto) {
			result = ImageIO.read(new ByteArrayInputStream(dto.getBody()));
		}
		// For example, a rate of 3 turns a 320x480 decode into 960x1440.
		final int rate = dto.getConfig().getRate();
		if (rate != 1) {
			result = ImageUtils.resize(result, result.getWidth() * rate,
					result.getHeight() * rate);
		}
		return result;
	}

	public BufferedImage takeImage() {
		return takeFromQueue(imageQueue);
	}

	static Logger _log = LoggerFactory.getLogger(ScreenImageListener.class);

	/**
	 * Checks every 50 ms, so the method can return up to one sleep after the timeout passes.
	 */
	public boolean waitUntilRunning(long timeout) {
		long start = System.currentTimeMillis();
		while (!running) {
			Waiter.sleep(50);
			if (System.currentTimeMillis() - start > timeout) {
				return false;
			}
		}
		return true;
	}

	public void start() {
		reader.start();
	}

	@Override
	public void newScreen(ScreenDataDTO dto) {
		// A timeout of -1 means there is no deadline, so the offer repeats until it is accepted or
		// stopListening runs.
		offerWithTimeout(dtoQueue, dto, -1);
	}

	@Override
	public void stopListening() {
		stopped.set(true);
		if (imageQueue != null) {
			// flush releases resources held by any queued frame before the queue is emptied.
			for (final BufferedImage img : imageQueue) {
				img.flush();
			}
			imageQueue.clear();
		}
	}

	/**
	 * Rotates about the centre inside a canvas sized to hold the whole rotated image.
	 */
	private BufferedImage rotateImage(BufferedImage image, double angleDegrees) {
		if (image == null) {
			return null;
		}
		int w = image.getWidth();
		int h = image.getHeight();
		double rad = Math.toRadians(angleDegrees);
		double sin = Math.abs(Math.sin(rad));
		double cos = Math.abs(Math.cos(rad));
		// This is the bounding box of the rotated image. At 90 degrees, sin is 1 and cos is 0, so
		// 1080x1920 becomes 1920x1080; at 45 degrees, a 100x100 image becomes 141x141.
		int nw = (int) Math.round(w * cos + h * sin);
		int nh = (int) Math.round(h * cos + w * sin);
		BufferedImage rotatedImage = new BufferedImage(nw, nh, image.getType());
		Graphics2D g2d = rotatedImage.createGraphics();
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		// The original is centred in the larger canvas and then rotated about its own centre, so
		// no corner is clipped.
		g2d.translate((nw - w) / 2.0, (nh - h) / 2.0);
		g2d.rotate(rad, w / 2.0, h / 2.0);
		g2d.drawImage(image, null, 0, 0);
		g2d.dispose();
		return rotatedImage;
	}

	BufferedImage applyRotation(BufferedImage image) {
		return image != null && angle != 0 ? rotateImage(image, angle) : image;
	}

	final <T> void offerWithTimeout(BlockingQueue<T> queue, T object,
			long timeout) {
		try {
			long end = System.currentTimeMillis() + timeout;
			while (!stopped.get()) {
				if (queue.offer(object, 50, TimeUnit.MILLISECONDS)) {
					break;
				}
				// Only a positive timeout can end the wait. When it expires, or when stopped is
				// set, the object is dropped without notice.
				if (timeout > 0 && System.currentTimeMillis() >= end) {
					break;
				}
			}
		} catch (java.lang.InterruptedException e) {
			_log.error("interruptablePut() is interrupted", e);
			Thread.currentThread().interrupt();
		}
	}

	@SneakyThrows
	<T> T takeFromQueue(BlockingQueue<T> queue) {
		T result = null;
		while (!stopped.get()) {
			if ((result = queue.poll(50, TimeUnit.MILLISECONDS)) != null) {
				break;
			}
		}
		return result;
	}

	@Override
	public ImageInfo getImage(long timeout) {
		final ImageInfo result = new ImageInfo();
		if (!waitUntilRunning(timeout)) {
			// Reports a frame source that never produced a DTO within the timeout, leaving img
			// unset.
			result.running = false;
			return result;
		}
		try {
			// takeImage() may rethrow an InterruptedException undeclared; this keeps the handler legal
			if (false) {
				throw (InterruptedException) null;
			}
			result.img = takeImage();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new InternalException(e, "Sleep was interrupted",
					"STOP_BY_USER");
		}
		// A successful take also clears the background flag.
		result.isInBackground = false;
		return result;
	}

}
