/*
 * Deferred future transit: the state to move to and the callback to run on commit. Equality, hash
 * code and string form use only the target state, so requests for the same state compare equal
 * whatever their callbacks.
 */
package com.torlelin.device.android.minicap;

final class QueuedTransit {

	final DeviceState targetState;
	final TransitCallback callback;

	QueuedTransit(DeviceState targetState, TransitCallback callback) {
		this.targetState = targetState;
		this.callback = callback;
	}

	@Override
	public boolean equals(Object obj) {
		if(obj instanceof QueuedTransit == false)  return false;
		QueuedTransit other = (QueuedTransit)obj;
		return other.targetState == targetState;
	}

	@Override
	public int hashCode() {
		return targetState.hashCode();
	}

	@Override
	public String toString() {
		return targetState.name();
	}
}
