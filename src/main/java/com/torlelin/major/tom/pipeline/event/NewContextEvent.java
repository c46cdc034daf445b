/*
 * Wraps one DevicePipelineContext, set in the constructor and read through getContext; there is no
 * setter.
 */
package com.torlelin.major.tom.pipeline.event;

import com.torlelin.major.tom.DevicePipelineContext;

public class NewContextEvent {
	private DevicePipelineContext context;

	public NewContextEvent(DevicePipelineContext contest) {
		this.context = contest;
	}

	public DevicePipelineContext getContext() {
		return context;
	}
}
