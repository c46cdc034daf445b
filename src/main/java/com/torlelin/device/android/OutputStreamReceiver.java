/*
 * Shell output receiver that writes each chunk of device output to the stream it was given, at the
 * offset and length provided.
 */
package com.torlelin.device.android;

import com.android.ddmlib.IShellOutputReceiver;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class simply streams shell output into the given stream.
 *
 */
public class OutputStreamReceiver implements IShellOutputReceiver, Closeable {
	private static Logger log = LoggerFactory.getLogger(OutputStreamReceiver.class);
	private OutputStream os;

	public OutputStreamReceiver(OutputStream os) {
		if (os == null) {
			throw new IllegalArgumentException("stream must be non-null");
		}
		this.os = os;
	}

	/**
	 * Never asks for the shell command to be cancelled.
	 */
	public boolean isCancelled() {
		return false;
	}

	public void flush() {
		try {
			os.flush();
		} catch (IOException e) {
			log.error("could not flush", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Write failures are logged and rethrown as RuntimeException, which ends output reception.
	 */
	public void addOutput(byte[] data, int off, int len) {
		try {
			os.write(data, off, len);
		} catch (IOException e) {
			log.error("could not write", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Lombok rethrows the IOException from closing the stream without declaring it.
	 */
	@SneakyThrows
	@Override
	public void close() {
		os.close();
	}
}
