/*
 * Declares process listing, reading and setting of environment variables, and task execution for a
 * simulator; setEnvironmentVariable forwards one pair to setEnvironment.
 */
package com.torlelin.ios.simulator;

import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;

public interface SimulatorProcessControl {

	List<ProcessInfo> listProcesses(String udid, Map options);
	
	Map<String, String> getProcessEnv(ProcessInfo process);

	void setEnvironment(String udid, Map<String, String> options);

	default void setEnvironmentVariable(String udid, String name, String value) {
		setEnvironment(udid, ImmutableMap.of(name, value));
	}

	String execute(String udid, String task);
}
