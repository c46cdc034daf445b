/*
 * Holds the latest device rotation, -1 until known, and the listeners that ImageReaderThread calls
 * when it changes.
 */
package com.torlelin.device;

import java.util.concurrent.ConcurrentLinkedQueue;

final class RotationState {

	ConcurrentLinkedQueue<ChangeListener> listeners = new ConcurrentLinkedQueue<ChangeListener>();
	int rotation = -1;

	RotationState(ScreenStream screenStream) {
	}
}
