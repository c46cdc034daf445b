/*
 * Copies a freshly decoded chunk's pixels into the frame image on a pool thread. Any failure sets
 * the per-frame flag, and an out-of-memory error also sets the decoder's decodeFailed flag.
 */
package com.torlelin.device.ios;

import java.awt.image.BufferedImage;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

class ChunkPixelWriter implements Callable<Void> {
	final BufferedImage image;
	final int destX, destY;
	final int chunkWidth, chunkHeight;
	final ChunkData chunk;
	final AtomicBoolean failed;
	final ChunkedImageDecoder decoder;

	ChunkPixelWriter(ChunkedImageDecoder decoder, BufferedImage image, int destX, int destY, int chunkWidth, int chunkHeight, ChunkData chunk, AtomicBoolean failed) {
		this.decoder = decoder;
		this.image = image;
		this.destX = destX;
		this.destY = destY;
		this.chunkWidth = chunkWidth;
		this.chunkHeight = chunkHeight;
		this.chunk = chunk;
		this.failed = failed;
	}

	@Override
	public Void call() {
		try {
			// Writes a chunkWidth by chunkHeight block at destX, destY from chunk.get(), starting
			// at offset 0 with scan length chunkWidth, so each run of chunkWidth values fills one
			// image row.
			image.setRGB(destX, destY, chunkWidth, chunkHeight, chunk.get(), 0, chunkWidth);
		} catch (OutOfMemoryError oome) {
			ValeriaScreenshotSupplier.log.error("Not enough memory to decompress a chunk", oome);
			decoder.decodeFailed.set(true);
			failed.set(true);
		} catch (Throwable e) {
			ValeriaScreenshotSupplier.log.error("An unexpected error occurred while calculating YCrCb=>RGB", e);
			failed.set(true);
		}
		return null;
	}
}
