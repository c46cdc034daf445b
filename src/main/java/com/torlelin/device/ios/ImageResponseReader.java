/*
 * Reads one screen response per process call and dispatches it. A frame with data goes to the
 * subclass's decodeFrame, and a frame without data marks no change. The next request, a
 * ScreenRequestWriter or a NoChangeRequestWriter, is queued before any decoding starts. Both
 * writers send the requestId that this reader stores on the retriever.
 */
package com.torlelin.device.ios;

import com.torlelin.image.agent.MessageType;
import com.torlelin.image.agent.appiphone.AgentDevice;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

abstract class ImageResponseReader extends PipelineStage2<Void, BufferedImage> {

	final ValeriaScreenshotSupplier.ImageRetriever retriever;
	/**
	 * Reference time for elapsed-time logs; each response resets it to the value logElapsed
	 * returns.
	 */
	private long waitStart;
	private final DataInputStream in;
	private final RequestQueue requestQueue;
	private final int minHeaderLength = 20;

	protected ImageResponseReader(ValeriaScreenshotSupplier.ImageRetriever retriever, long startTime, DataInputStream in, RequestQueue requestQueue) {
		this.retriever = retriever;
		this.waitStart = startTime;
		this.in = in;
		this.requestQueue = requestQueue;
	}

	protected abstract boolean decodeFrame(FrameHeader frameHeader, DataInputStream in) throws IOException, InterruptedException;

	@Override
	public boolean process() throws IOException, InterruptedException {
		// Without a listener, nothing is read from the stream and no request is queued.
		if (retriever.client.listener == null) {
			ValeriaScreenshotSupplier.log.debug("Skip requesting a new screenshot because there is no consumer of it");
			return retriever.keepRequesting();
		}

		byte response = in.readByte();
		waitStart = ValeriaScreenshotSupplier.ImageRetriever.logElapsed(retriever, waitStart, "Has been waiting for a response: %d ms");

		boolean keepGoing = true;
		if (response == MessageType.MSG_RESPONSE_SCREEN_DATA.code()) {
			ValeriaScreenshotSupplier.readLong(in); // value not used
			int frameDataLength = ValeriaScreenshotSupplier.readInt(in);
			ValeriaScreenshotSupplier.log.debug("Data length from Valeria streamer=" + frameDataLength);
			// Shorter frames read nothing past the length, queue no request and leave keepGoing
			// true.
			if (frameDataLength >= minHeaderLength) {
				FrameHeader header = new FrameHeader(retriever);
				retriever.requestId = ValeriaScreenshotSupplier.readLong(in);
				header.width = ValeriaScreenshotSupplier.readInt(in);
				header.height = ValeriaScreenshotSupplier.readInt(in);

				int dataLength = ValeriaScreenshotSupplier.readInt(in);
				// A zero or negative data length means no change. Only the no-change request is
				// queued, and no flags or pixel data are read.
				if (dataLength > 0) {
					header.flags = ValeriaScreenshotSupplier.readInt(in);
					ValeriaScreenshotSupplier.ImageRetriever.logElapsed(retriever, waitStart, "Has been receiving data: %d ms");
					requestQueue.enqueue(new ScreenRequestWriter(this));
					// A false result, for example after a chunk write failed, ends the loop.
					keepGoing = decodeFrame(header, in);
				} else {
					requestQueue.enqueue(new NoChangeRequestWriter(this));
					
					// log whether the device reports a locked screen
					if (retriever.client.device instanceof AgentDevice) {
						AgentDevice agentDevice = (AgentDevice) retriever.client.device;
						
						try {
							String state = agentDevice.getHandler().getDeviceState().getLockState();
							if ("locked".equals(state)) {
								ValeriaScreenshotSupplier.log.info("The device is locked. A black image must be presented -- SA-12392");
							}
						} catch (Throwable ignore) {}
					}
					
					retriever.markNoChange();
					ValeriaScreenshotSupplier.ImageRetriever.logElapsed(retriever, waitStart, "Has been receiving no image change: %d ms");
				}
			}
		} else {
			ValeriaScreenshotSupplier.log.error("Unknown response " + response);
			return false;
		}
		return keepGoing && retriever.keepRequesting();
	}

	@Override
	public int getPriority() {
		return 10;
	}

	protected byte[] readBytes(int length, DataInputStream in) throws IOException {
		// Negative lengths read from the stream are rejected before any allocation.
		if (length < 0) {
			throw new IOException("Invalid data length " + length);
		}
		int pieceSize = 8192;
		// Lengths up to 8192 are read with one readFully. Larger ones are read in pieces of at
		// most 8192 bytes, for example 8192, 8192 and 3616 for 20000. An early end of stream
		// throws EOFException.
		if (length <= pieceSize) {
			byte[] b = new byte[length];
			in.readFully(b);
			return b;
		}
		// grow the buffer only as data actually arrives
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(pieceSize);
		byte[] piece = new byte[pieceSize];
		int remaining = length;
		while (remaining > 0) {
			int n = in.read(piece, 0, Math.min(piece.length, remaining));
			if (n < 0) {
				throw new EOFException();
			}
			buffer.write(piece, 0, n);
			remaining -= n;
		}
		return buffer.toByteArray();
	}

}
