package com.torlelin.major.tom.pipeline;

import com.torlelin.major.tom.DevicePipelineContext;

/**
 * Gives access to the current device pipeline context.
 */
public interface ContextHolder {
    DevicePipelineContext getDevicePipelineContext();
}
