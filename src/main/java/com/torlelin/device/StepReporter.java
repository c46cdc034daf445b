package com.torlelin.device;

/**
 * Reports the steps of bringing a device up (host machine connectivity, automator, screen server
 * ...), each ending with a status such as "Success" or "Failure".
 */
public interface StepReporter {

	void startStep(String step);

	void endStep(String step, String status);

	void failStep(String step, String status, Throwable e);

	/**
	 * A step that was not started: only its outcome is reported.
	 */
	void reportStep(String step, String status);

	void reportStepFailure(String step, String status, Throwable e);

	void setAutomatorReady(boolean ready);

	static void report(Device device, String step, String status) {
		new StepReporterImpl(device).reportStep(step, status);
	}

	static void report(Device device, String step, String status, Throwable e) {
		new StepReporterImpl(device).reportStepFailure(step, status, e);
	}
}
