/*
 * Holds one adb status reply: an okay flag plus diagnostic text.
 */
package com.torlelin.image.agent.android.adb.screen.injector;

final class AdbReply {
	public boolean okay;
	public String message = "";
}
