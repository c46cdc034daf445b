package com.torlelin.device;

/**
 * Reports a device's bring-up steps through the device's step reporter. The device may be given
 * as any object that stands for it; one that is not a Device is reported without a serial number.
 */
public class ReportLogger {

	public static void report(Object device, String step, String status) {
		reporter(device).reportStep(step, status);
	}

	public static void report(Object device, String step, String status, String detail) {
		reporter(device).reportStep(step, status + " (" + detail + ")");
	}

	public static void report(Object device, String step, String status, Throwable e) {
		reporter(device).reportStepFailure(step, status, e);
	}

	public static void reportStepStart(Object device, String step) {
		reporter(device).startStep(step);
	}

	public static void reportStepResult(Object device, String step, String status) {
		reporter(device).endStep(step, status);
	}

	public static void reportStepResult(Object device, String step, String status, Throwable e) {
		reporter(device).failStep(step, status, e);
	}

	private static StepReporter reporter(Object device) {
		return new StepReporterImpl(device instanceof Device ? (Device) device : null);
	}
}
