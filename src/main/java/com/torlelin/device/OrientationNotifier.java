/*
 * Keeps distinct listeners and passes each new rotation to all of them. -1 means unknown, so it is
 * never stored or sent. A listener added later is not told the current rotation until the next
 * setOrientation. Every valid call notifies, even if the value is unchanged.
 */
package com.torlelin.device;

import java.util.concurrent.ConcurrentLinkedQueue;

class OrientationNotifier {
	private ConcurrentLinkedQueue<OrientationListener> listeners = new ConcurrentLinkedQueue<OrientationListener>();
	private int rotation = -1;

	public void addListener(OrientationListener listener) {
		if (listeners.contains(listener)) {
			return;
		}
		listeners.add(listener);
	}
	
	public void setOrientation(int rotation) {
		if (rotation == -1) {
			return;
		}
		this.rotation = rotation;
		notifyListeners();
	}
	
	private void notifyListeners() {
		int currentRotation = rotation;
		if (currentRotation == -1) {
			return;
		}
		for (OrientationListener listener : listeners) {
			listener.onOrientationChanged(currentRotation);
		}
	}
}
