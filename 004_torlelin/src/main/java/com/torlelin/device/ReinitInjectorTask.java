package com.torlelin.device;

import com.torlelin.utils.Waiter;

class ReinitInjectorTask implements Runnable {
	
	final AndroidDevice agent;

	ReinitInjectorTask(final AndroidDevice agent) {
		this.agent = agent;
	}
	
	/**
	 * Both loops share one two-hour deadline. The first waits for the injector state, and the
	 * second retries init every 10 s. running is set only on success.
	 */
	public void run() {
	    long dtime = System.currentTimeMillis() + 2 * 60 * 60 * 1000;
		while (agent.getInjectorState() == null && System.currentTimeMillis() < dtime) {
		    Waiter.sleep(10000L);
		}
		BaseDevice._log.info("reset injector");
		agent.close(false);
		BaseDevice._log.info("try to reinit injector");
		while (System.currentTimeMillis() < dtime) {
		    Waiter.sleep(10000);							
			try {
				agent.initInjector();
			} catch (Exception e) {
				BaseDevice._log.debug("reinit injector failed , will try again", e);
				continue;
			}
			agent.running = true;
			BaseDevice._log.info("reinit injector success");
			break;
		}
	}
}
