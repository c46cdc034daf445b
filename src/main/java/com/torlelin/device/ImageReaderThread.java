/*
 * Rebuilds full screen frames from the ScreenDraw messages that ScreenReaderThread puts on
 * drawQueue and hands the finished BufferedImages to imageQueue. A reset message carries a whole
 * encoded image; other messages carry tiles that are painted at their offsets onto a copy of the
 * previous frame. When a message's orientation differs from the last one, the owner's
 * RotationState is updated and its listeners are called before the frame is built. Both queues
 * hold two items and use a blocking put, so a consumer that stops draining imageQueue stalls this
 * thread and, through drawQueue, the socket reader as well.
 */
package com.torlelin.device;

import com.torlelin.License.ImageStudioHelpers;
import com.torlelin.device.android.DrawInstraction;
import com.torlelin.device.android.ScreenDraw;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

final class ImageReaderThread extends Thread {
	/**
	 * Set by ScreenStream.stop and checked once per loop pass, and a pass can wait up to the 2 s
	 * poll timeout.
	 */
	AtomicBoolean stopped = new AtomicBoolean(false);
	private BufferedImage lastImage = null;
	final ArrayBlockingQueue<ScreenDraw> drawQueue = new ArrayBlockingQueue<ScreenDraw>
	(2);
	final ArrayBlockingQueue<BufferedImage> imageQueue = new ArrayBlockingQueue<BufferedImage>
	(2);
	/**
	 * Becomes true once the first frame has been queued.
	 */
	boolean running = false;

	private ScreenStream owner;

	public ImageReaderThread(ScreenStream owner) {
		super();
		this.owner = owner;
		final StringBuilder nameBuilder = new StringBuilder();
		nameBuilder.append("ImageReader ");
		nameBuilder.append(owner.deviceInfo);
		this.setName(nameBuilder.toString());
		this.setDaemon(true);
	}

	private int orientation = -1;

	@Override
	public final void run() {
		while (!stopped.get()) {
			try {
				final ScreenDraw draw = drawQueue.poll(2000,TimeUnit.MILLISECONDS);
				if (draw != null) {
					if (draw.getOrientation() != orientation) {
						orientation = draw.getOrientation();
						// store the new rotation and notify the listeners
						if (orientation != -1) {
							owner.rotationState.rotation = orientation;
							for (ChangeListener listener : owner.rotationState.listeners) {
								listener.onChanged(orientation);
							}
						}
					}

					BufferedImage img;
					if (draw.isReset()) {
						img = ImageIO.read(new ByteArrayInputStream(draw.getResetInstraction().getData()));
					} else {
						// Patches are drawn into a copy of lastImage, and tiles marked same are
						// skipped.
						img = copyOf(lastImage);
						for (int i = 0; i < draw.getInstractions().length; i++) {
							DrawInstraction drawInst = draw.getInstractions()[i];
							if (!drawInst.isSame()) {
								BufferedImage imgInst = ImageIO.read(new ByteArrayInputStream(drawInst.getData()));
								img.getGraphics().drawImage(imgInst,
										drawInst.getX(), drawInst.getY(),
										null);
							}
						}
					}
					lastImage = img;

					// Rotation is applied after lastImage is stored, so patches always land on the
					// unrotated frame.
					if (img != null && owner.angle != 0) {
						img = rotate(img, owner.angle);
					}
					imageQueue.put(img);
					running = true;
				} else {
					ImageStudioHelpers.sleep(150);
				}

			} catch (Exception e) {
				ScreenStream._log.error("ImageReader thread Exception", e);
				// A failure while stopping ends the thread; otherwise the thread pauses 150 ms and
				// waits for the next message.
				if (stopped.get()) {
					ScreenStream._log.info("stop ImageReader thread");
					return;
				}
				ScreenStream._log.info("continue ImageReader thread");
				ImageStudioHelpers.sleep(150);
			}

		}
	}

	private BufferedImage rotate(BufferedImage inputImage, double angle) {
		BufferedImage possiblyRotatedImage = null;
		if (inputImage != null) {
			final int w = inputImage.getWidth();
			final int h = inputImage.getHeight();
			final double radians = Math.toRadians(angle);
			final double sin = Math.abs(Math.sin(radians));
			final double cos = Math.abs(Math.cos(radians));
			final int rw = (int) Math.round(w * cos + h * sin);
			final int rh = (int) Math.round(h * cos + w * sin);
			final BufferedImage rotatedImage = new BufferedImage(rw, rh,inputImage.getType());
			final Graphics2D graphic = rotatedImage.createGraphics();
			graphic.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
			// Rotates about the centre and sizes the result to fit; for example, a 1080x1920 image
			// turned by 90 degrees becomes 1920x1080.
			graphic.translate((rw - w) / 2.0, (rh - h) / 2.0);
			graphic.rotate(radians, w / 2.0, h / 2.0);
			graphic.drawImage(inputImage, null, 0, 0);
			possiblyRotatedImage = rotatedImage;
		}
		return possiblyRotatedImage;
	}

	private static BufferedImage copyOf(BufferedImage src) {
		if (src == null) {
			return null;
		}
		// copyData gives a new raster, so drawing into the copy never alters src.
		return new BufferedImage(src.getColorModel(), src.copyData(null), src.isAlphaPremultiplied(), null);
	}

}
