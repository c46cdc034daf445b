package com.torlelin.device;

import com.torlelin.device.android.ScreenDraw;
import com.torlelin.device.android.ScreenFeedback;
import com.torlelin.utils.Waiter;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Reads the frames of a ScreenSession's socket: a 4-byte header length, the JSON header (a
 * ScreenDraw), then one data block for a reset or one per changed tile. Each frame is acknowledged
 * with its index, its application, activity and orientation are kept on the session, and it is
 * handed to the session's image reader.
 */
class ControlThread extends Thread {
	private final ScreenSession owner;
	private final AtomicBoolean stopped = new AtomicBoolean(false);
	private int errorCount = 0;

	ControlThread(ScreenSession owner) {
		this.owner = owner;
		setName("ScreenControl " + owner.deviceInfo);
		setDaemon(true);
	}

	@Override
	public void run() {
		Gson gson = new Gson();
		while (!stopped.get()) {
			try {
				DataInputStream in = new DataInputStream(owner.socket.getInputStream());
				while (!stopped.get()) {
					int size = in.readInt();
					String header = new String(readBytes(in, size));
					ScreenDraw draw = gson.fromJson(header, ScreenDraw.class);
					ScreenFeedback feedback = new ScreenFeedback();
					feedback.setType("screen_accept");
					feedback.setValue(String.valueOf(draw.getIndex()));
					owner.out.write((gson.toJson(feedback) + "\n").getBytes());
					owner.out.flush();
					if (draw.isReset()) {
						draw.getResetInstraction().setData(readBytes(in, draw.getResetInstraction().getSize()));
					} else if (draw.getInstractions() != null) {
						for (int i = 0; i < draw.getInstractions().length; i++) {
							if (!draw.getInstractions()[i].isSame()) {
								draw.getInstractions()[i].setData(readBytes(in, draw.getInstractions()[i].getSize()));
							}
						}
					}
					if (draw.getCurrentApp() != null) {
						owner.currentApp.set(draw.getCurrentApp());
					}
					if (draw.getActivity() != null) {
						owner.currentActivity.set(draw.getActivity());
					}
					owner.restrictActivity.set(draw.getRestrictActivity());
					owner.screenState.setOrientation(draw.getOrientation());
					owner.imageReader.enqueueDraw(draw);
				}
				errorCount = 0;
			} catch (Exception e) {
				if (errorCount++ < 2) {
					ScreenSession._log.error("Control thread Exception", e);
				}
				if (stopped.get() || owner.socket == null || owner.socket.isClosed()
						|| e instanceof EOFException) {
					ScreenSession._log.info("stop Control thread");
					requestStop();
					return;
				}
				Waiter.sleep(50);
			}
		}
	}

	private static byte[] readBytes(DataInputStream in, int size) throws IOException {
		if (size < 0) {
			throw new IOException("Invalid block size: " + size);
		}
		byte[] chunk = new byte[Math.min(size, 65536)];
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunk.length);
		int remaining = size;
		while (remaining > 0) {
			int count = in.read(chunk, 0, Math.min(chunk.length, remaining));
			if (count < 0) {
				throw new EOFException();
			}
			buffer.write(chunk, 0, count);
			remaining -= count;
		}
		return buffer.toByteArray();
	}

	/**
	 * Closing the socket ends a pending read, so the loop sees the stop flag.
	 */
	void requestStop() {
		stopped.set(true);
		if (owner.socket != null) {
			try {
				owner.socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}
}
