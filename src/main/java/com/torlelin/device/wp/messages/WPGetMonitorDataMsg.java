package com.torlelin.device.wp.messages;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to a monitoring data request: the samples taken since monitoring started.
 */
public class WPGetMonitorDataMsg extends WPGeneralMsg {
	@SerializedName(value = "samples", alternate = { "Samples" })
	private WPSampleMsg[] samples;

	public WPSampleMsg[] getSamples() {
		return samples;
	}
}
