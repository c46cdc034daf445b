/*
 * Named result category, compared by identity; createResult pairs it with a state.
 */
package com.torlelin.device.android.minicap;

final class ResultKind {

	private final String mName;

	ResultKind(String name) {
		this.mName = name;
	}

	TransitResult createResult(DeviceState state) {
		return new TransitResult(this, state);
	}

	@Override
	public String toString() {
		return mName;
	}
}
