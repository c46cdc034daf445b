/*
 * Serves one capture socket for a TitanScreenReader and loops while the owner is alive. Each pass
 * requests a frame, reads a native-order length and that many encoded bytes, decodes them with
 * ImageIO, then stores the image in latestImage and passes it to the listener before pacing
 * itself. Any failure sends an error byte, then either closes the owner or restarts its process,
 * and ends this thread in both cases.
 */
package com.torlelin.device.ios;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import javax.imageio.ImageIO;

class TitanImageSocketReader implements Runnable {

	private final Socket socket;
	final TitanScreenReader owner;
	
	public TitanImageSocketReader(TitanScreenReader owner, Socket socket) {
		this.owner = owner;
		this.socket = socket;
	}
	
	@Override
	public void run() {
		DataInputStream reader = null;
		DataOutputStream writer = null;
		try {
				reader = new DataInputStream(socket.getInputStream());
				writer = new DataOutputStream(socket.getOutputStream());
		} catch (IOException e1) {
			TitanScreenReader._log.error("Error creating streams", e1);
			owner.close();
			return;
		}
		long lastCallTime = 0;
		while (owner.alive) {
			try {
				// request a frame; status 3 means an image follows
				writer.writeByte(0x01);
				// read returns -1 at end of stream, which also fails the status check.
				int status = reader.read();
				if (status != 3) {
					throw new Exception("Could not capture screen");
				}
				long size = TitanScreenReader.readLong(reader);
				byte[] buffer = new byte[(int) size];
				// readFully blocks until all size bytes arrive, so the stream stays aligned on the
				// next reply.
				reader.readFully(buffer);
				BufferedImage image = decodeImage(buffer);
				owner.latestImage.set(image);
				ScreenListener2 screenListener = owner.screenListener;
				if (screenListener != null) {
					screenListener.newScreen(image);
				}
				owner.errorCount = 0;
				// Keeps passes about a second apart, with a sleep of at least 100 ms. If 300 ms
				// have elapsed it sleeps 700 ms, and if 950 ms have elapsed it sleeps 100 ms. On
				// the first pass lastCallTime is 0, so it does not sleep.
				long elapsed = System.currentTimeMillis() - lastCallTime;
				if (elapsed < 1000) {
					Thread.sleep(Math.max(1000 - elapsed, 100));
				}
				lastCallTime = System.currentTimeMillis();
				
			} catch (Throwable e) {
				if (owner.errorCount >= 3) {
					TitanScreenReader._log.error("Error reading images", e);
					writeErrorResponse(writer);
					owner.close();
				} else {
					TitanScreenReader._log.warn("Error reading image: " + e.getMessage());
					writeErrorResponse(writer);
					// init starts a new process and a new reader thread, so this thread breaks out
					// below.
					owner.stopProcess();
					owner.init();
				}
				break;
			}
		}
	

		
	}

	private BufferedImage decodeImage(byte[] buffer) throws IOException {	
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(buffer));
		return image;
	}

	private void writeErrorResponse(DataOutputStream writer) {
		try {
			writer.writeByte(0x02);
		} catch (IOException ex) { } 
	}

	

}
