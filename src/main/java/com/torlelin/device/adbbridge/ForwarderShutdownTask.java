/*
 * Releases the Forwarder's bootstrap resources first, then those of its client socket factory.
 */
package com.torlelin.device.adbbridge;

final class ForwarderShutdownTask implements Runnable {
	
	private Forwarder forwarder;

	ForwarderShutdownTask(Forwarder forwarder) {
		this.forwarder = forwarder;
	}

	public final void run() {
		this.forwarder.bootstrap.releaseExternalResources();
		this.forwarder.socketFactory.releaseExternalResources();
	}

}
