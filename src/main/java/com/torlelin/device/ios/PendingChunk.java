/*
 * Remembers a chunk that could not be drawn, along with its position and size, so that the
 * decoder's retry loop can call drawChunk again with the same arguments. retry returns true once
 * drawing succeeds.
 */
package com.torlelin.device.ios;

import java.awt.image.BufferedImage;

class PendingChunk {
	final ValeriaScreenshotSupplier.ImageRetriever retriever;
	ChunkData chunk;
	int destX, destY;
	int chunkWidth, chunkHeight;

	PendingChunk(ValeriaScreenshotSupplier.ImageRetriever retriever, ChunkData chunk, int destX, int destY, int chunkWidth, int chunkHeight) {
		this.retriever = retriever;
		this.chunk = chunk;
		this.destX = destX;
		this.destY = destY;
		this.chunkWidth = chunkWidth;
		this.chunkHeight = chunkHeight;
	}

	boolean retry(BufferedImage image) {
		return retriever.drawChunk(image, chunkHeight, chunkWidth, chunk, destX, destY);
	}
}
