package com.torlelin.image.agent.cloudserver;

/**
 * Receives the payload of each message on a cloud server topic that CloudServerConnection
 * subscribed to.
 */
@FunctionalInterface
public interface MessageCallback {
	void execute(Object payload);
}
