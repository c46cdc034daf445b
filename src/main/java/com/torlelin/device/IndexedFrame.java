package com.torlelin.device;

import com.torlelin.data.Indexed;
import com.torlelin.data.Indexer;
import com.torlelin.image.tree.UiNode;

/**
 * 
 * Frame holder whose index can be assigned once.
 */
public final class IndexedFrame implements Indexed {
	/** UiNode. */
	public final UiNode frame;
	/** Index. */
	private int index = Indexer.IllegalIndex;

	/**
	 * @param pSerial
	 *            String
	 * @param pFrame
	 *            UiNode
	 * @param pTimeMillis
	 *            long
	 * @param pDevice
	 *            AbstractDevice
	 */
	public IndexedFrame(String pSerial, UiNode pFrame, long pTimeMillis, AbstractDevice pDevice) {
		// Only the frame is kept; the serial, time and device arguments are not stored.
		frame = pFrame;
	}

	/** 
	 * @return int
	 */
    public final int getIndex() {
		return index;
	}

	/**
	 * @param pRequestIndex
	 *            int
	 */
	public final void setIndex(int pRequestIndex) {
		// Write-once: the first value other than IllegalIndex sticks and later calls are ignored.
		// Passing IllegalIndex leaves the index assignable.
		if (index == Indexer.IllegalIndex) {
			index = pRequestIndex;
		}
	}
}
