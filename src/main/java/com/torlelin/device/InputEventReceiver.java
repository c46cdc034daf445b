/*
 * Collects shell output, keeps only lines that start with /dev/input/, and prefixes each kept line
 * with the milliseconds elapsed since the first kept line. Output arrives in arbitrary chunks, so
 * an incomplete trailing line is held in pending until its newline arrives or flush is called. The
 * first device path seen becomes the filter for the device logic below. isCancelled reports the
 * flag set through setCancelled, and getBuffer returns the collected text.
 */
package com.torlelin.device;

import com.android.ddmlib.IShellOutputReceiver;

public class InputEventReceiver implements IShellOutputReceiver{
	 StringBuffer buffer = new StringBuffer();
	 boolean flushed = false;
	 boolean cancelled = false;
	 long startTime = -1;
	 String filter = null;
	 boolean recordAll = false;
	 boolean filtered = false;
	 private String pending = "";
	
	 public InputEventReceiver(boolean recordAll){
		 this.recordAll = recordAll;
	 }
	 
	 @Override
	 public void addOutput(byte[] data, int offset, int length) {
		 String reportStr = pending + new String(data, offset, length);
		 // Example: pending "ab" with chunk "c\nde" yields the line "abc" now and keeps "de"
		 // pending; with no newline at all, lastNewline is -1, everything is held, and the split
		 // yields only an empty string.
		 int lastNewline = reportStr.lastIndexOf('\n');
		 pending = reportStr.substring(lastNewline + 1);
		 reportStr = reportStr.substring(0, lastNewline + 1);
		 String[] linesArr = reportStr.split("\n");
		for (String line : linesArr) {
			if (line.startsWith("/dev/input/")) {
				if (filter == null) {
					// The first device line's text up to the first space becomes the filter.
					filter = line.split(" ")[0];
				} else if (!line.startsWith(filter)) {
					// once another input device shows up, restart and keep only the other devices' events
					if(!filtered){
						buffer = new StringBuffer();
						startTime = System.currentTimeMillis();
						filtered = true;
					}
				} else if(filtered) {
					continue;
				}
				if (startTime == -1) {
					startTime = System.currentTimeMillis();
				}
				// Example: a line kept 250 ms after startTime is stored as "250::" followed by the
				// line.
				buffer.append((System.currentTimeMillis() - startTime) + "::" + line + '\n');
			}
		}
	 }
	 
	 public void flush() {
		 if (pending.length() > 0) {
			 // Feeds a newline so that the held partial line is processed before the buffer is
			 // read.
			 addOutput(new byte[] { '\n' }, 0, 1);
		 }
		 flushed = true;
	 }

	 @Override
	 public boolean isCancelled() {
		 return cancelled;
	 }
	 
	 public boolean isFlushed(){
		 return flushed;
	 }
	 
	 public void setCancelled(boolean cancel){
		 cancelled = cancel;
	 }
	 
	public String getBuffer() {
		return buffer.toString();
	}
}
