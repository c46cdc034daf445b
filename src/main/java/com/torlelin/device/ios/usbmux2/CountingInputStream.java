/*
 * Passes each read through TeeInputStream, which copies the bytes to the branch stream, and keeps
 * a running total of bytes returned to the caller.
 */
package com.torlelin.device.ios.usbmux2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.input.TeeInputStream;

public class CountingInputStream extends TeeInputStream {

	private int size = 0;

	public CountingInputStream(InputStream in, OutputStream branch) {
		super(in, branch);
	}

	@Override
	public int read() throws IOException {
		int ret = super.read();
		if (ret != -1) {
			size++;
		}
		return ret;
	}

	@Override
	public int read(byte[] bts, int st, int end) throws IOException {
		// Only positive counts are added, so end of stream (-1) and zero-length reads leave the
		// total unchanged.
		int ret = super.read(bts, st, end);
		if (ret > 0) {
			size += ret;
		}
		return ret;
	}

	@Override
	public int read(byte[] bts) throws IOException {
		int ret = super.read(bts);
		if (ret > 0) {
			size += ret;
		}
		return ret;
	}

	public int getSize() {
		return size;
	}
}
