/*
 * Links a controller to its last activity time and its persistent and keepAlive flags. The port is
 * not stored here: it is read from and written to the controller, and reads as -1 when there is no
 * controller.
 */
package com.torlelin.image.agent;

final class ClientEntry {
	Controller controller = null;
	Long lastActivity = Long.valueOf(System.currentTimeMillis());
	boolean persistent = false;
	boolean keepAlive = false;

	private ClientEntry(AgentManager manager,
			Controller controller, Integer port) {
		this.controller = controller;

		setPort(port);
		// Repeats the field initializer's timestamp, now taken after the port has been set.
		updateLastActivity();
	}

	public ClientEntry(AgentManager manager,
			Controller controller, Integer port,
			boolean persistent) {
		this(manager, controller, port);
		this.persistent = persistent;
	}

	public final Integer getPort() {
		if (this.controller != null) {
			return this.controller.port;
		}
		return Integer.valueOf(-1);
	}

	public final void setPort(Integer port) {
		if (this.controller != null)
			this.controller.setPort(port);
	}

	public final void updateLastActivity() {
		this.lastActivity = Long.valueOf(System.currentTimeMillis());
	}
}
