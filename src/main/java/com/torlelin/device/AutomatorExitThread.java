/*
 * Sends the exit command to a UiAutomatorDriver on its own thread and logs the outcome, so close
 * can limit its wait with a join timeout.
 */
package com.torlelin.device;

final class AutomatorExitThread extends Thread {
	private UiAutomatorDriver automator;
	
	AutomatorExitThread(UiAutomatorDriver automator){
		this.automator = automator;
	}

	@Override
	public final void run() {
		try {
			automator.sendCommand(false, "exit");
			UiAutomatorDriver._log.info("exit Automator");
		} catch (Exception e) {
			UiAutomatorDriver._log.error(
					"cannot close automator", e);
		}		
	}

}
