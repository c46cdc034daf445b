/*
 * Turns shell output into timestamped "/dev/input/" lines, each written as elapsed milliseconds,
 * "::" and the line. The first device path seen becomes the filter. When a line from another
 * device arrives, the buffer and start time reset once, and from then on the first device's lines
 * are dropped.
 */
package com.torlelin.device;

import com.android.ddmlib.IShellOutputReceiver;

public class InputEventReceiver implements IShellOutputReceiver {
	StringBuffer output = new StringBuffer();
	boolean flushed = false;
	boolean cancelled = false;
	long startTime = -1;
	String filter = null;
	boolean raw = false;
	boolean filtering = false;
	private String pending = "";

	public InputEventReceiver( boolean raw ) {
		this.raw = raw;
	}

	@Override
	public void addOutput(byte[] data, int offset, int length) {
		String s = pending + new String(data, offset, length);
		// Text after the last newline waits in pending; with no newline, lastIndexOf gives -1 and
		// the whole chunk waits.
		int lastNewline = s.lastIndexOf('\n');
		pending = s.substring(lastNewline + 1);
		s = s.substring(0, lastNewline + 1);
		String[] lines = s.split("\n");
		for (String line : lines) {
			if (line.startsWith("/dev/input/")) {
				if (filter == null) {
					filter = line.split(" ")[0];
				} else if (!line.startsWith(filter)) {
					if (!filtering) {
						output = new StringBuffer();
						startTime = System.currentTimeMillis();
						filtering = true;
					}
				} else if (filtering) {
					continue;
				}
				
				if (startTime == -1)
					startTime = System.currentTimeMillis();
				output.append((System.currentTimeMillis() - startTime) + "::" + line + "\n");
			}
		}
	}

	@Override
	public void flush() {
		if (pending.length() > 0) {
			addOutput(new byte[] { '\n' }, 0, 1);
		}
		flushed = true;
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	public String getBuffer() {
		return output.toString();
	}

}
