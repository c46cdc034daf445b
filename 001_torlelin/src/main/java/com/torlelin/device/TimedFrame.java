/*
 * Holds a captured UI dump with its device and timestamp, plus an index that can be set only once.
 */
package com.torlelin.device;

import com.torlelin.dump.model.UiDump;
import com.torlelin.data.Indexed;
import com.torlelin.data.Indexer;

public class TimedFrame implements Indexed {

	public final String id;
	public final UiDump image;
	public final long creationTime;
	public final Device device;
	private int index = Indexer.IllegalIndex;

	public TimedFrame(String aId, UiDump aImage, long aCreationTime, Device aDevice) {
		id = aId;
		image = aImage;
		// A zero or negative creation time is replaced by the current clock time.
		if (aCreationTime > 0) {
			creationTime = aCreationTime;
		} else {
			creationTime = System.currentTimeMillis();
		}
		device = aDevice;
	}

	@Override
	public int getIndex() {
		return index;
	}

	/**
	 * Only the first assignment sticks.
	 */
	public void setIndex(int aIndex) {
		if (index == Indexer.IllegalIndex) {
			index = aIndex;
		}
	}

}
