package com.torlelin.device;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Processor architectures of iOS application binaries, by the names the binaries list them under.
 */
public enum CpuArchitecture {
	I386("i386"),
	X86_64("x86_64");

	/**
	 * The architecture names of binaries built for simulators.
	 */
	public static final Set<String> SIMULATOR_ARCHS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(I386.getValue(), X86_64.getValue())));

	private final String value;

	CpuArchitecture(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
