/*
 * Scans the manager's active clients for disposable ones, stops each and drops it from the active
 * set. Replaced clients are stopped and then killed, and idle ones are asked to stop toward
 * ALMOST_STOPPED.
 */
package com.torlelin.device.android.minicap;

import org.apache.commons.lang3.mutable.MutableObject;

class InactiveClientReaper implements Runnable {
	final MinicapServiceImpl manager;

	InactiveClientReaper(MinicapServiceImpl manager) {
		this.manager = manager;
	}

	@Override
	public void run() {
		Object[] clients = null;
		try {
			// toArray takes a snapshot, so removing entries from activeClients in the loop below
			// does not disturb this stream; if filtering throws, clients stays null and nothing is
			// reaped.
			clients = this.manager.activeClients.stream().filter(c->((MinicapClient)c).isDisposable()).toArray();
		} catch (Throwable e) {
			MinicapServiceImpl.log.error(()->
				"Could not detect inactive instances of class " + MinicapClient.class.getSimpleName(), e);
		}
		if (clients != null && clients.length > 0) {
			for(Object o : clients){
				// Each client has its own try, so one failing stop does not keep the remaining
				// clients from being handled.
				try {
					final MinicapClient client = (MinicapClient)o;
					if (client.isReplaced()) {
						MinicapServiceImpl.log.info(()->"Phantom minicap client: " + client);
						// The same holder goes both to stop and to the stopAndKill callback, so
						// the two calls share it.
						final MutableObject object = new MutableObject(null);
						client.stop(()->client.stopAndKill(object), object, StopTiming.NOW_ASYNCHRONEOUSLY);
						this.manager.activeClients.remove(o);
					}
					else if (client.isIdle()) {
						MinicapServiceImpl.log.info(()->"Inactive minicap client: " + client);
						client.requestStop(StopTiming.NOW_ASYNCHRONEOUSLY, DeviceState.ALMOST_STOPPED);
						this.manager.activeClients.remove(o);
					}
				} catch (Throwable e1) {
					MinicapServiceImpl.log.error(()->
						"Exception occurred while stopping an inactive instances of class " + MinicapClient.class.getSimpleName(), e1);
				}
			}
		}
	}
}
