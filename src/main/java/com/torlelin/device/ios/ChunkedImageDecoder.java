/*
 * Decodes one frame sent as a grid of chunks into a reusable image; each chunk is either a cache
 * reference or fresh Y, Cr and Cb bytes. The stream is read in chunk order on the calling thread,
 * while pixel copies run on a shared pool. Cached chunks go through ChunkDecodeTask; new ones are
 * decoded, cached and handed to ChunkPixelWriter. After the pool drains, undrawn chunks are
 * retried, and the image is emitted and kept for the next frame.
 */
package com.torlelin.device.ios;

import com.torlelin.image.DecodeBuffer;
import com.torlelin.utils.Waiter;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.SneakyThrows;
import org.apache.commons.lang3.mutable.MutableObject;

@SuppressWarnings("ResultOfMethodCallIgnored")
class ChunkedImageDecoder extends ImageResponseReader {

	final ValeriaScreenshotSupplier.ImageRetriever retriever;
	private final Decompressor chunkDecoder;
	/**
	 * Holds the last emitted image, which is passed to obtainBuffer for the next frame.
	 */
	private final MutableObject<BufferedImage> imageHolder;
	private final int maxChunkBytes = 131072;
	private final int maxChunkSize = 65536;
	final AtomicBoolean decodeFailed;

	ChunkedImageDecoder(ValeriaScreenshotSupplier.ImageRetriever retriever, long waitStart, DataInputStream in,
	                    RequestQueue requestQueue, Decompressor chunkDecoder) {
		super(retriever, waitStart, in, requestQueue);
		this.retriever = retriever;
		this.chunkDecoder = chunkDecoder;
		this.imageHolder = new MutableObject<>(null);
		decodeFailed = new AtomicBoolean(false);
	}

	@SneakyThrows
	@Override
	protected boolean decodeFrame(FrameHeader header, DataInputStream in) {
		long started = ValeriaScreenshotSupplier.ImageRetriever.logElapsed(retriever, -1L, null);
		assert (header.flags & ~0x1ffff) == 131072;
		assert (header.flags & 0xffff) == 2;
		// Bit 0x10000 empties the chunk cache before any lookup, so no chunk of this frame can hit
		// an entry stored before the reset.
		if ((0x10000 & header.flags) != 0) {
			retriever.cache.reset();
		}

		int chunkWidth = ValeriaScreenshotSupplier.readInt(in);
		int chunkHeight = ValeriaScreenshotSupplier.readInt(in);

		int nHit = 0;
		int nChunks = 0;
		int nMiss = 0;
		DecodeBuffer image = retriever.obtainBuffer(header, imageHolder.getValue());
		Parallelizer parallelizer = Parallelizer.getPool("YCrCb=>RGB_");
		final AtomicBoolean failed = new AtomicBoolean(false);
		in.readByte(); // value not used
		List<PendingChunk> failedChunks = new ArrayList<>();
		for (int y = 0; y < header.height; ) {
			// Each band ends at the next chunk boundary or at the frame edge, rounded up to an
			// even row. For height 101 and chunkHeight 64, the first band is 64 rows; the second
			// ends at 102, so it is 38 rows.
			int thisHeight = Math.min(y + chunkHeight, header.height);
			if ((thisHeight & 1) == 1) {
				thisHeight++;
			}
			thisHeight -= y;
			for (int x = 0; x < header.width; ) {
				int thisWidth = Math.min(x + chunkWidth, header.width);
				if ((thisWidth & 1) == 1) {
					thisWidth++;
				}
				thisWidth -= x;
				int hash = ValeriaScreenshotSupplier.readInt(in);
				nChunks++;
				// A nonzero flag means the sender sends no pixel bytes for this chunk and expects
				// it to be in the cache.
				boolean cached = in.readByte() != 0;
				ChunkKey key = new ChunkKey(hash, thisWidth, thisHeight);
				ChunkData chunk = (ChunkData)retriever.cache.get(key);
				if (cached) {
					if (chunk == null) {
						// On a miss nothing is drawn for this area, and the cache is notified of
						// the key.
						retriever.cache.notifyEvicted(key);
						nMiss++;
					} else {
						try {
							parallelizer.submit(new ChunkDecodeTask(this, image, thisHeight, thisWidth, chunk, x, y, failedChunks));
							nHit++;
						} catch (Throwable e) {
							ValeriaScreenshotSupplier.log.error("Mismatch in sizes of a cached chunk and the expected one; most probably hash-function results collided", e);
						}
					}
				} else {
					int dataLength = ValeriaScreenshotSupplier.readInt(in);
					int yLength = ValeriaScreenshotSupplier.readInt(in);
					int crLength = ValeriaScreenshotSupplier.readInt(in);
					int cbLength = ValeriaScreenshotSupplier.readInt(in);
					assert dataLength == yLength + crLength + cbLength;
					byte[] yBytes = readBytes(yLength, in);
					byte[] crBytes = readBytes(crLength, in);
					byte[] cbBytes = readBytes(cbLength, in);
					chunk = new ChunkData();
					chunk.decode(thisWidth, thisHeight, yBytes, crBytes, cbBytes, chunkDecoder);
					retriever.cache.addToTotalSize((int)chunk.getDataSize());
					retriever.cache.put(key, chunk);
					parallelizer.submit(new ChunkPixelWriter(this, image, x, y, thisWidth, thisHeight, chunk, failed));
				}

				x += thisWidth;
			}
			y += thisHeight;
		}

		// Waits up to 5000 ms for submitted tasks before failedChunks is read.
		parallelizer.waitForCompletion(5000L);
		List<PendingChunk> prev = failedChunks;
		// Retries undrawn chunks for at most 1000 rounds, sleeping 1 ms between rounds and keeping
		// only the chunks that fail again.
		for (int i = 0; !prev.isEmpty() && i < 1000; i++) {
			List<PendingChunk> cur = new ArrayList<>(prev.size());
			for (PendingChunk pendingChunk : prev) {
				if (!pendingChunk.retry(image)) {
					cur.add(pendingChunk);
				}
			}
			if (cur.isEmpty()) {
				break;
			}
			prev = cur;
			Waiter.sleep(1L);
		}

		ValeriaScreenshotSupplier.ImageRetriever.logElapsed(retriever, started, "Has been building the image: %d ms. Hit rate=" +
				nHit + "/" + nChunks + ";|missed|=" + nMiss
				+ "; |cache|=" + retriever.cache.size() + ", |data|=" + 4L * retriever.cache.getTotalSize());

		// Only ChunkPixelWriter failures abort the frame; chunks still undrawn after the retries
		// do not.
		if (failed.get()) {
			ValeriaScreenshotSupplier.log.error("An error occurred in decoding YGrGb cached image which arrived from Valeria screen caster. Aborting.");
			return false;
		}

		emit(image);

		// The image is stored only after it is emitted, so an aborted frame leaves the previous
		// image in place.
		retriever.cache.onFlush();
		imageHolder.setValue(image);
		return retriever.keepRequesting();
	}

}
