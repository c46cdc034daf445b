package com.torlelin.device.wp.messages;

import com.google.gson.annotations.SerializedName;

/**
 * One monitoring sample: memory use and the kernel and user CPU use, as numbers in text.
 */
public class WPSampleMsg {
	@SerializedName(value = "memory", alternate = { "Memory" })
	private String memory;
	@SerializedName(value = "cpuKernel", alternate = { "CpuKernel" })
	private String cpuKernel;
	@SerializedName(value = "cpuUser", alternate = { "CpuUser" })
	private String cpuUser;

	public String getMemory() {
		return memory;
	}

	public String getCpuKernel() {
		return cpuKernel;
	}

	public String getCpuUser() {
		return cpuUser;
	}
}
