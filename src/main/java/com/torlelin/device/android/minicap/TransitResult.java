/*
 * Outcome of a transit request: a ResultKind, compared by identity against the four constants, and
 * a state. For TRANSIT the state is the committed or queued target; for the other kinds it is the
 * unchanged current state.
 */
package com.torlelin.device.android.minicap;

final class TransitResult {

	public static final ResultKind TRANSIT = new ResultKind("TRANSIT");
	public static final ResultKind ILLEGAL = new ResultKind("ILLEGAL");
		public static final ResultKind NO_REQUEST = new ResultKind("NO_REQUEST");
		public static final ResultKind STAYED = new ResultKind("STAYED"); //like NO_REQUEST, but returned when promoting the state commits no queued request

	final ResultKind kind;
	public final DeviceState state;

	TransitResult(ResultKind kind, DeviceState state) {
		this.kind = kind;
		this.state = state;
	}

	public boolean isKind(ResultKind kind) {
		return this.kind == kind;
	}
}
