package com.torlelin.image.agent.appium.backend.commands.touch;

import com.torlelin.image.ControllerInterface;

/**
 * A touch sequence's wait step: waits ms milliseconds on the finger of the given index.
 */
@FunctionalInterface
interface WaitHandler {
	void accept(ControllerInterface controller, int ms, int index);
}
