/*
 * Reads the device screen stream over TCP and turns each framed message into a rotated image. Each
 * image is stored on the reader, published as a Snapshot and passed to the reader's listeners.
 * While not connected, the thread starts the coded UI test run, connects with 10-second connect
 * and read timeouts and reports connected. Each message starts with a 12-byte little-endian header
 * holding an id, an ignored field and a payload length. After any failure the thread reports
 * disconnected, closes the socket and reconnects.
 */
package com.torlelin.image.agent.wp;

import com.torlelin.License.ImageStudioHelpers;
import com.torlelin.device.ListenerRegistry;
import com.torlelin.image.Snapshot;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import javax.imageio.ImageIO;

final class ReaderThread extends Thread {
	
	private Socket socket = null;
	private WPScreenReaderLocal reader;

	ReaderThread(WPScreenReaderLocal reader, String name) {
		super(name);
		this.reader = reader;
	}
	
	@Override
	public final void run() {
		boolean ready = false;
		this.closeSocket();
		while (!this.reader.running.get()) {
			try {
				if (!ready) {
					try {
						WPDeviceManager.getInstance().runCodedUITest(this.reader.device);
						this.socket = new Socket();
						this.socket.connect(new InetSocketAddress(this.reader.host, this.reader.port), 10000);
						this.socket.setSoTimeout(10000);
						this.reader.in = new DataInputStream(this.socket.getInputStream());
						this.reader.notifyConnected();
					}
					catch (Exception e0) {
						this.closeSocket();
						// A failed connect retries every 5 seconds; the loop ends only when the
						// running flag turns true.
						sleep(5000L);
						continue;
					}
				}
				byte[] imageHeader = new byte[12];
				WPScreenReaderLocal.readFully(this.reader, imageHeader, this.reader.in);
				ByteBuffer bb = ByteBuffer.wrap(imageHeader);
				bb.order(ByteOrder.LITTLE_ENDIAN);
				int id = bb.getInt();
				// Messages with any other id have only their header consumed, and the loop reads
				// the next header.
				if (id == 1) {
					// the second header field is not used
					bb.getInt();
					int imageBufferDimension = bb.getInt();
					// A negative length counts as a stream error, so it triggers the disconnect
					// and reconnect path.
					if (imageBufferDimension < 0) {
						throw new IOException("Invalid image size: " + imageBufferDimension);
					}
					int offset = 0;
					while (offset < imageBufferDimension) {
						if (offset >= this.reader.bufferSize) {
							this.growBuffer(offset, imageBufferDimension);
						}
						// Each read is capped at the smaller of the payload length and the current
						// buffer size, so it never writes past either.
						int count = this.reader.in.read(this.reader.buffer, offset,
								Math.min(imageBufferDimension, this.reader.bufferSize) - offset);
						if (count < 0) {
							throw new EOFException("Unexpected end of image data");
						}
						offset += count;
					}
					ByteArrayInputStream bi = new ByteArrayInputStream(this.reader.buffer);
					BufferedImage image = ImageIO.read(bi);
					// The image is rotated with the device's current orientation before storage,
					// so the snapshot and the listeners get the same rotated frame.
					this.reader.latestImage.set(this.reader.device.orientation.rotateImage(image));
					ListenerRegistry.getInstance().notifyListeners(
							new Snapshot(this.reader.latestImage.get(), this.reader.frameCounter.incrementAndGet(), this.reader.deviceInfo.toString())
					);
					this.reader.notifyFrame(this.reader.latestImage.get());
					this.reader.imageRequested.set(true);
					ready = true;
				}
			}
			catch (Exception e1) {
				this.reader.notifyDisconnected();
				// Only a failure whose message is exactly "Fail to read buffer" is handled
				// quietly: it warns once while imageReady is set and then clears that flag. Every
				// other failure prints its stack trace.
				if ("Fail to read buffer".equals(e1.getMessage())) {
					if (this.reader.imageReady) {
						this.reader.log.warn("Cannot get image from Windows Phone screen");
						WPScreenReaderLocal.resetImageReady(this.reader, false);
					}
				}
				else {
					e1.printStackTrace();
				}
				this.closeSocket();
				// Resetting ready forces a full reconnect, including the test run, on the next
				// pass.
				ImageStudioHelpers.sleep(1000L);
				ready = false;
			}
		}
		this.closeSocket();
	}

	private void growBuffer(int received, int expected) {
		// Each growth doubles the bytes already received, with a floor of 8192 and a cap at the
		// payload length. For a 20000-byte payload starting from an empty buffer, the sizes go
		// 8192, then 16384, then 20000.
		int newSize = (int) Math.min((long) expected, Math.max(8192L, (long) received * 2L));
		this.reader.buffer = this.reader.buffer == null
				? new byte[newSize]
				: Arrays.copyOf(this.reader.buffer, newSize);
		this.reader.bufferSize = newSize;
	}

	private void closeSocket() {
		if (this.socket == null) {
			return;
		}
		try {
			this.socket.close();
		}
		catch (Exception e) {}
		this.socket = null;
		this.reader.notifyDisconnected();
	}
}
