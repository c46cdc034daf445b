/*
 * A thread that copies an input stream, one byte at a time, into a StringWriter until end of
 * stream. output is complete only after join.
 */
package com.torlelin.License;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

final class StreamDrainer extends Thread {

	private InputStream is;
	StringWriter output;

	@Override
	public final void run() {
		try {
			int c;
			while ((c = is.read()) != -1)
				output.write(c);
		} catch (final IOException e) {
		}
	}

	StreamDrainer(final InputStream is) {
		this.is = is;
		this.output = new StringWriter();
	}
}
