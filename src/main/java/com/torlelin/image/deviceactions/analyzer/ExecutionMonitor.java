package com.torlelin.image.deviceactions.analyzer;

/**
 * Told when a command it was added to has finished executing, after all its results are set.
 */
public interface ExecutionMonitor {
	void executionEnded(AbstractCommand command);
}
