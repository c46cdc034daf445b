/*
 * A byte buffer with a read position, a finished flag and size counters, used within the package.
 */
package com.torlelin.image.agent.android.adb.screen.injector;

final class FrameBuffer {
	byte[] buffer = null;
	int position = 0;
	boolean finished = false;
	int lastSize = 0;
	int pendingCount = 0;
	int minValue = 2147483647;

	public FrameBuffer(byte[] buffer) {
		this.buffer = buffer;
	}
}
