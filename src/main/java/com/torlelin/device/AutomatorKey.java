package com.torlelin.device;

/**
 * An Android key press for the on-device automator: the key code, the meta state (shift and so
 * on) and whether the key types text (text keys may be sent repeated in one command).
 */
public class AutomatorKey {

	public final int keyCode;

	public final int metaState;

	public final boolean simpleText;

	public AutomatorKey(int keyCode, int metaState, boolean simpleText) {
		this.keyCode = keyCode;
		this.metaState = metaState;
		this.simpleText = simpleText;
	}

	@Override
	public String toString() {
		return "key " + keyCode + (metaState != 0 ? " meta " + metaState : "");
	}
}
