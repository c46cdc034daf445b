/*
 * Drains the merged output of the TitanScreenReader process on its own thread, logging each line
 * as an error tagged with the device serial until the stream ends or the owner stops.
 */
package com.torlelin.device.ios;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

class TitanOutputLogger implements Runnable {

	private final InputStream stream;
	BufferedReader reader;
	final TitanScreenReader owner;

	public TitanOutputLogger(TitanScreenReader owner, InputStream stream) {
		this.owner = owner;
		this.stream = stream;
	}

	@Override
	public void run() {
		reader = new BufferedReader(new InputStreamReader(this.stream));
		String line = readLineSafely();
		while (owner.alive && line != null) {
			TitanScreenReader._log.error(owner.deviceSerial + " images reader error: " + line);
			line = readLineSafely();
		}

	}
	
	private String readLineSafely() {
		String line;
		try {
			line = reader.readLine();
			// An interrupt during this pause, such as cancel(true) from stopProcess, becomes a
			// RuntimeException that ends the thread; an IOException counts as end of stream.
			Thread.sleep(100);
		} catch (IOException e) {
			line = null;
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		return line;
	}
	

}
