/*
 * Reads the device's screen stream from the owner's socket and feeds ScreenDraw messages to the
 * owner's ImageReaderThread. Each message is a four-byte length, then a JSON header of that
 * length, then the payload blocks the header lists. Every header is acknowledged at once with a
 * screen_accept feedback line carrying its index. Read statistics are stored on the owner's device
 * info about every two minutes, and errors are retried with a fresh stream wrapper unless the
 * thread is stopping, the socket is gone or the stream has ended.
 */
package com.torlelin.device;

import com.torlelin.License.ImageStudioHelpers;
import com.torlelin.device.android.ScreenDraw;
import com.torlelin.device.android.ScreenFeedback;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

final class ScreenReaderThread extends Thread {
	private AtomicBoolean stopped = new AtomicBoolean(false);
	/**
	 * Counts failures since the read loop last exited cleanly; only the first two are logged.
	 */
	private int errorCount = 0;
	private ScreenStream owner;

	public ScreenReaderThread(ScreenStream owner) {
		super();
		this.owner = owner;
		final StringBuilder nameBuilder = new StringBuilder();
		nameBuilder.append("ScreenReader thread ");
		nameBuilder.append(owner.deviceInfo);
		this.setName(nameBuilder.toString());
		this.setDaemon(true);
	}

	@Override
	public final void run() {
		while (!stopped.get()) {
			try {
				final DataInputStream in = new DataInputStream(owner.socket.getInputStream());
				int read;
				long start = System.currentTimeMillis();
				int totalBytes = 0;
				int frames = 0;
				while (!stopped.get()) {
					int size = in.readInt();
					byte[] header = readBytes(in, size);
					read = header.length;
					// Decoded with the platform default charset.
					String sgold = new String(header, 0, size);
					Gson gson = new Gson();
					ScreenDraw draw = gson.fromJson(sgold, ScreenDraw.class);
					final ScreenFeedback feedback = new ScreenFeedback();
					feedback.setType("screen_accept");
					feedback.setValue(String.valueOf(draw.getIndex()));
					sgold = gson.toJson(feedback);
					owner.out.write((sgold + "\n").getBytes());
					owner.out.flush();
					if (draw.isReset()) {
						ScreenStream._log.debug("uiautomator reset");
						// Payload blocks follow the header in order: one whole-image block for a
						// reset, otherwise one block for each tile not marked same, each sized by
						// its header entry.
						byte[] data = readBytes(in, draw.getResetInstraction().getSize());
						read = data.length;
						totalBytes += read;
						draw.getResetInstraction().setData(data);
					} else {
						for (int i = 0; i < draw.getInstractions().length; i++) {
							if (!draw.getInstractions()[i].isSame()) {
								byte[] data = readBytes(in, draw.getInstractions()[i].getSize());
								read = data.length;
								totalBytes += read;
								draw.getInstractions()[i].setData(data);
							}
						}
					}
					long diff = System.currentTimeMillis() - start;
					totalBytes += header.length;
					frames++;
					if (diff > 120000L) {
						// Integer bytes per millisecond over a fixed 120 s, read as KB/s:
						// 24,000,000 bytes gives 200, and any elapsed time beyond 120 s is not
						// counted.
						long dataRate = totalBytes / 120000;
						ScreenStream._log.info(owner.deviceInfo + ": total screenSize (120 sec): "
								+ dataRate + " KB / S");
						owner.deviceInfo.setScreenFrameCount(frames);
						owner.deviceInfo.setScreenKbPerSecond(dataRate);
						owner.deviceInfo.setScreenStatsTime(System.currentTimeMillis());
						start = System.currentTimeMillis();
						totalBytes = 0;
						frames = 0;
					}
					// Blocks while the two-slot queue is full, so the socket is not read faster
					// than frames are rebuilt.
					owner.imageReader.drawQueue.put(draw);
				}
				errorCount = 0;
			} catch (Exception e) {
				if (errorCount++ < 2) {
					ScreenStream._log.error("Reader thread Exception", e);
				}

				// Stops when asked to, when the socket is gone or when the stream has ended;
				// otherwise retries after 50 ms with a new stream wrapper.
				if (stopped.get() || owner.socket == null || owner.socket.isClosed()
						|| e instanceof EOFException) {
					requestStop();
					ScreenStream._log.info("stop Reader thread");
					return;
				}
				ImageStudioHelpers.sleep(50);
			}
		}
		closeSocket();
	}

	private static byte[] readBytes(DataInputStream in, int size) throws IOException {
		if (size < 0) {
			throw new IOException("Invalid block size: " + size);
		}
		// Reads through a buffer of at most 64 KiB. A size of 0 returns an empty array without
		// touching the stream, and a stream that ends early raises EOFException.
		final byte[] chunk = new byte[Math.min(size, 65536)];
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunk.length);
		int remaining = size;
		while (remaining > 0) {
			final int count = in.read(chunk, 0, Math.min(chunk.length, remaining));
			if (count < 0) {
				throw new EOFException();
			}
			buffer.write(chunk, 0, count);
			remaining -= count;
		}
		return buffer.toByteArray();
	}

	private void closeSocket() {
		if (owner.socket != null) {
			try {
				ScreenStream._log.info("close uiautomator socket");
				owner.socket.close();
			} catch (IOException e) {
				// ignored
			}
		}
	}

	public final void requestStop() {
		// Closing the socket after setting the flag makes a blocked readInt fail, and the catch
		// then sees stopped and returns.
		stopped.set(true);
		closeSocket();
	}
}
