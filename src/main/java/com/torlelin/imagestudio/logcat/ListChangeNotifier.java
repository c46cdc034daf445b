package com.torlelin.imagestudio.logcat;

/**
 * Runs on the Swing event thread. With index 1 and capacity 50, it reports position 0 removed and
 * position 49 added.
 */
class ListChangeNotifier implements Runnable {
	final int index;
	final BufferListModel owner;

	ListChangeNotifier(BufferListModel owner, int index) {
		this.owner = owner;
		this.index = index;
	}

	public void run() {
		owner.fireIntervalRemoved(0, index - 1);
		owner.fireIntervalAdded(owner.buffer.capacity - index,
                owner.buffer.capacity - 1);
	}

}
