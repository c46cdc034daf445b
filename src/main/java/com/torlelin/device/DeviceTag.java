package com.torlelin.device;

/**
 * A feature a device has and an application build may need: the CPU architectures that it runs
 * code for.
 */
public enum DeviceTag {
	I386,
	X86_64,
	ARMV7,
	ARMV7S,
	ARM64
}
