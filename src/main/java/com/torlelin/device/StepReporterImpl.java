package com.torlelin.device;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs a device's steps with their status and duration. A reporter is made on every request, so
 * the start times are kept per device serial number.
 */
public class StepReporterImpl implements StepReporter {
	private static final Logger log = LoggerFactory.getLogger(StepReporterImpl.class);
	private static final Map<String, Long> startTimes = new ConcurrentHashMap<>();

	private final String serialNumber;

	public StepReporterImpl(Device device) {
		this(device != null ? device.getSerialNumber() : null);
	}

	public StepReporterImpl(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	private String key(String step) {
		return serialNumber + "|" + step.trim();
	}

	private String describe(String step, String status) {
		Long start = startTimes.remove(key(step));
		String took = start != null ? " (" + (System.currentTimeMillis() - start) + " ms)" : "";
		return "[" + serialNumber + "] " + step.trim() + ": " + status + took;
	}

	@Override
	public void startStep(String step) {
		startTimes.put(key(step), System.currentTimeMillis());
		log.info("[" + serialNumber + "] " + step.trim() + ": Started");
	}

	@Override
	public void endStep(String step, String status) {
		log.info(describe(step, status));
	}

	@Override
	public void failStep(String step, String status, Throwable e) {
		log.warn(describe(step, status), e);
	}

	@Override
	public void reportStep(String step, String status) {
		endStep(step, status);
	}

	@Override
	public void reportStepFailure(String step, String status, Throwable e) {
		failStep(step, status, e);
	}

	@Override
	public void setAutomatorReady(boolean ready) {
		log.info("[" + serialNumber + "] Automator ready: " + ready);
	}
}
