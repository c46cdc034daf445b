/*
 * Daemon worker that drains screen DTOs from its owning listener, decodes, scales and rotates each
 * body, and offers the image to the owner's image queue for up to 2000 ms. Any DTO, even one with
 * no body, marks the owner as running.
 */
package com.torlelin.device.android;

import com.torlelin.cloudagent.device.ws.ScreenDataDTO;
import com.torlelin.utils.Waiter;

import java.awt.image.BufferedImage;

class ImageReaderThread extends Thread {
	final ScreenImageListener owner;

	ImageReaderThread(final ScreenImageListener owner) {
		this.owner = owner;
		setName("ImageReader " + owner.label);
		setDaemon(true);
	}

	@Override
	public void run() {
		while (!owner.stopped.get()) {
			try {
				ScreenDataDTO dto = owner.takeFromQueue(owner.dtoQueue);
				if (dto != null) {
					BufferedImage image = null;
					if (dto.getBody() != null) {
						image = ScreenImageListener.decodeImage(dto);
						image = owner.applyRotation(image);
						owner.offerWithTimeout(owner.imageQueue, image, 2000);
					}
					owner.running = true;
				} else {
					// Null comes back only once stopped is set, so the loop condition then ends
					// the thread.
					Waiter.sleep(100);
				}
			} catch (final Exception e) {
				// Failures after a stop end the thread quietly, while other failures are logged
				// and the loop resumes after 150 ms.
				if (owner.stopped.get()) {
					ScreenImageListener._log.info("stop ImageReader thread");
					return;
				}
				ScreenImageListener._log.error("ImageReader thread Exception", e);
				ScreenImageListener._log.info("continue ImageReader thread");
				Waiter.sleep(150);
			}
		}
	}

}
