/*
 * Callback interface that receives a CommandRequest through onResult.
 */
package com.torlelin.device;

import com.torlelin.image.agent.appium.backend.commands.CommandRequest;

public interface ResultListener {
	public void onResult(final CommandRequest request);
}
