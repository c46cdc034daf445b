package com.torlelin.licenseutil;

/**
 * The kinds of machine a licence covers: one that develops tests, or one that only runs them.
 */
public enum MachineType {
	DEVELOPER_MACHINE,
	EXECUTION_MACHINE
}
