/*
 * Waits for the device to have an injector, then closes it. It then retries reboot every 10
 * seconds until it succeeds, and marks the device running.
 */
package com.torlelin.device;

import com.torlelin.utils.Waiter;

class ReinitInjectorTask implements Runnable {
	
	final AndroidDevice2 agent;

	ReinitInjectorTask(final AndroidDevice2 agent) {
		this.agent = agent;
	}
	
	public void run() {
	    // Both loops share one deadline two hours from the start. If it passes while waiting,
	    // close still runs but no reboot is tried.
	    long dtime = System.currentTimeMillis() + 2 * 60 * 60 * 1000;
		while (agent.getInjector() == null && System.currentTimeMillis() < dtime) {
		    Waiter.sleep(10000L);
		}
		AbstractDevice._log.info("reset injector");
		agent.close(false);
		AbstractDevice._log.info("try to reinit injector");
		while (System.currentTimeMillis() < dtime) {
		    Waiter.sleep(10000);							
			try {
				agent.reboot();
			} catch (Exception e) {
				AbstractDevice._log.debug("reinit injector failed , will try again", e);
				continue;
			}
			agent.running = true;
			AbstractDevice._log.info("reinit injector success");
			break;
		}
	}
}
