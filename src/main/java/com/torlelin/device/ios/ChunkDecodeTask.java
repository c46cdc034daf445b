/*
 * Draws one cached chunk into the shared frame image on a pool thread. If the retriever's
 * drawChunk reports failure, the chunk and its placement are queued as a PendingChunk for the
 * decoder's retry loop.
 */
package com.torlelin.device.ios;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.concurrent.Callable;

class ChunkDecodeTask implements Callable<Void> {
	final ChunkedImageDecoder owner;
	final BufferedImage image;
	final int chunkWidth, chunkHeight;
	final ChunkData chunk;
	final int destX, destY;
	final List failedChunks;

	/**
	 * Height comes before width in the parameter list, the reverse of the field order.
	 */
	ChunkDecodeTask(ChunkedImageDecoder owner, BufferedImage image, int chunkHeight, int chunkWidth, ChunkData chunk,
	                int destX, int destY, List failedChunks) {
		this.owner = owner;
		this.image = image;
		this.chunkHeight = chunkHeight;
		this.chunkWidth = chunkWidth;
		this.chunk = chunk;
		this.destX = destX;
		this.destY = destY;
		this.failedChunks = failedChunks;
	}

	@Override
	public Void call() {

		if (!owner.retriever.drawChunk(image, chunkHeight, chunkWidth, chunk, destX, destY)) {
			// Several tasks add to the same plain list, so each add locks on the list itself.
			synchronized (failedChunks) {
				failedChunks.add(new PendingChunk(owner.retriever, chunk, destX, destY, chunkWidth, chunkHeight));
			}
		}
		return null;
	}
}
