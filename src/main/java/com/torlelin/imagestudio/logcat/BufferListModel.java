/*
 * Adapts a LogBuffer ring to Swing's ListModel, showing its slots oldest first.
 * LogBuffer.addMessage calls update for each stored message, and update either lets the buffer's
 * DeviceLogWriter copy new entries to its file or queues a ListChangeNotifier that fires the
 * interval events on the Swing event thread.
 */
package com.torlelin.imagestudio.logcat;

import java.util.Vector;

import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * Creates a list model
 * 
 */
class BufferListModel implements ListModel {
	Vector listeners;
	final LogBuffer buffer;

	BufferListModel(LogBuffer owner) {
		buffer = owner;
		listeners = new Vector();
	}

	final void fireIntervalAdded(int start, int end) {
		for (int i = 0; i < listeners.size(); i++)
			((ListDataListener) listeners.elementAt(i))
					.intervalAdded(new ListDataEvent(this,
							ListDataEvent.INTERVAL_ADDED, start, end));
	}

	final void fireIntervalRemoved(int start, int end) {

		for (int i = 0; i < listeners.size(); i++)
			((ListDataListener) listeners.elementAt(i))
					.intervalRemoved(new ListDataEvent(this,
							ListDataEvent.INTERVAL_REMOVED, start, end));
	}

	public void addListDataListener(ListDataListener listener) {
		listeners.addElement(listener);
	}

	public void removeListDataListener(ListDataListener listener) {
		listeners.removeElement(listener);
	}

	/**
	 * The oldest entry sits at writeIndex, so with capacity 50 and writeIndex 10, index 0 reads
	 * slot 10, index 39 reads slot 49, and index 40 wraps to slot 0.
	 */
	public Object getElementAt(int index) {
		if (index < buffer.capacity - buffer.writeIndex)
			return buffer.buffer[index + buffer.writeIndex];
		else
			return buffer.buffer[index - buffer.capacity + buffer.writeIndex];
	}

	public int getSize() {

		return buffer.capacity;
	}

	/**
	 * When a file logger is set, only the file is updated and the list listeners get no event for
	 * this change.
	 */
	void update(int elementsAdded, int writeIndex) {
		if (elementsAdded == 0 || (listeners.size() == 0 && buffer.fileLogger == null))
			return;
		if (buffer.fileLogger != null)
			buffer.fileLogger.write();
		else
			SwingUtilities.invokeLater(new ListChangeNotifier(this,
					elementsAdded));

	}

}
