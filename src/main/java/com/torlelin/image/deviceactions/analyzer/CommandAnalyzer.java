package com.torlelin.image.deviceactions.analyzer;

/**
 * Analyzes executed commands (each on its own analyzer thread) and is told of every follower
 * command made from one, before its caller gets it.
 */
public interface CommandAnalyzer {
	void analyze(AbstractCommand command);

	void followerCreated(AbstractCommand follower);
}
