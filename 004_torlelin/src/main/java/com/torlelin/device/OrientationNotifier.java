/*
 * Keeps the last known rotation and pushes each new value to the registered listeners; -1 marks an
 * unknown rotation and is never broadcast.
 */
package com.torlelin.device;

import java.util.concurrent.ConcurrentLinkedQueue;

class OrientationNotifier {

	private ConcurrentLinkedQueue<RotationListener> listeners = new ConcurrentLinkedQueue<RotationListener>();
	private int rotation = -1;

	public void addListener(final RotationListener listener) {
		// The contains check keeps a listener from being added twice.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void setOrientation(int rotation) {
		if (rotation == -1) {
			return;
		}
		this.rotation = rotation;
		notifyListeners();
	}
	
	private void notifyListeners() {
		final int rotation = this.rotation;
		if (rotation == -1) {
			return;
		}
		for (RotationListener listener : listeners) {
			listener.onRotationChanged(rotation);
		}
	}
}
