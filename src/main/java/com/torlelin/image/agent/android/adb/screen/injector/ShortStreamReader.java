/*
 * Decodes run-length coded 16-bit little-endian values, one per getNext call, returning
 * Integer.MAX_VALUE when the bytes run out. A value equal to the one before it is followed by a
 * 16-bit count of extra copies.
 */
package com.torlelin.image.agent.android.adb.screen.injector;

class ShortStreamReader {
	byte[] buffer = null;

	public ShortStreamReader(byte[] bytes) {
		buffer = bytes;
	}

	int readPos = 0;
	boolean inRun = false;
	int runLength = 0;
	int runCount = 0;
	int lastValue = Integer.MAX_VALUE;

	public int getNext() {
		if (!inRun && readPos + 1 >= buffer.length) {
			return Integer.MAX_VALUE;
		} else if (!inRun) {
			int c = (0xff & buffer[readPos]);
			int d = 0xff00 & (buffer[readPos + 1] << 8);
			int ret = c | d;
			readPos += 2;

			// Values 5, 5 and count 3 return 5 five times. Count 0 gives just the pair, and a pair
			// at the end with no count returns the value.
			if (lastValue == ret) {
				if (readPos < buffer.length) {
					if (readPos + 1 < buffer.length) {
						c = (0xff & buffer[readPos]);
						d = 0xff00 & (buffer[readPos + 1] << 8);
						runLength = c | d;
						readPos += 2;
						if (runLength != 0)
							inRun = true;
						runCount = 1;
						lastValue = Integer.MAX_VALUE;
					} else {
						return lastValue;
					}
				} else // can't read run length so just return it
					return lastValue;
			}
			lastValue = ret;
		} else {
			if (runCount >= runLength) {
				inRun = false;
				int ret = lastValue;
				lastValue = Integer.MAX_VALUE;
				return ret;
			}
			runCount++;
		}
		return lastValue;
	}
}
