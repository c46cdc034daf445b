package com.torlelin.image.agent.cloudserver;

/**
 * The cloud server's topics of device updates: every device, or one device, whose id is appended
 * to SINGLE_DEVICE's destination.
 */
enum TopicDestination {
	ALL_DEVICES("/topic/devices"),
	SINGLE_DEVICE("/topic/devices/");

	final String destination;

	private TopicDestination(String destination) {
		this.destination = destination;
	}
}
