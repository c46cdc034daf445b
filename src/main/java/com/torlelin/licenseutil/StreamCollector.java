/*
 * Thread that copies an input stream into an in-memory string one byte at a time until end of
 * stream; callers join it before getResult, as readRegistryValue does.
 */
package com.torlelin.licenseutil;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

public class StreamCollector extends Thread {

	private InputStream is;
	private StringWriter output;

	public StreamCollector(InputStream is) {
		this.is = is;
		this.output = new StringWriter();
	}

	public void run() {
		int c;
		try {
			while ((c = is.read()) != -1)
				output.write(c);
		} catch (IOException e) { /* Ignore */
		}
	}

	public String getResult() {
		return output.toString();
	}
}
