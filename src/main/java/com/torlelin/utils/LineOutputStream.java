/*
 * Collects written bytes into lines and passes each finished line as a String to a handler, either
 * a given consumer or a logger at a fixed level.
 */
package com.torlelin.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.function.Consumer;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class LineOutputStream extends OutputStream {
	private final Consumer<String> lineHandler;
	private byte[] buf;
	private int count;
	private int bufLength;
	private boolean closed;
	private static final int BUFFER_SIZE = 65536;

	public LineOutputStream(Logger logger, Level level) {
		this.closed = false;
		if (logger == null || level == null) {
			throw new IllegalArgumentException("Logger and log level must be not null");
		}
		this.lineHandler = (line) -> {
			logger.log(level, line);
		};
		this.bufLength = BUFFER_SIZE;
		this.buf = new byte[this.bufLength];
		this.count = 0;
	}

	public LineOutputStream(Consumer<String> lineHandler) {
		this.closed = false;
		if (lineHandler == null) {
			throw new IllegalArgumentException("Line handler must be not null");
		}
		this.lineHandler = lineHandler;
		this.bufLength = BUFFER_SIZE;
		this.buf = new byte[this.bufLength];
		this.count = 0;
	}

	@Override
	public synchronized void write(int b) throws IOException {
		if (this.closed) {
			throw new IOException("The stream has been closed.");
		}
		if (b == 0) {
			return;
		}

		if (b == '\r' || b == '\n') {
			this.flush();
		} else {
			if (this.count == this.bufLength) {
				lineHandler.accept(new String(this.buf));
				this.count = 0;
			}

			this.buf[this.count] = (byte) b;
			++this.count;
		}
	}

	@Override
	public synchronized void flush() {
		if (this.count == 0) {
			return;
		}
		lineHandler.accept(new String(this.buf, 0, this.count));
		this.count = 0;
	}

	@Override
	public void close() {
		this.flush();
		this.closed = true;
	}
}
