/*
 * Declares screenshot and presence checks per simulator. setSink is optional, and any
 * implementation that does not override it throws InternalException when it is called.
 */
package com.torlelin.ios.simulator;

import com.torlelin.image.agent.InternalException;

public interface SimulatorFeatures {
	public RunnerProcess takeScreenshot(String serialNumber,
	                                    long instrumentationPort, int imageQuality, int scale, int jpegPercent);

	default void setSink(String udid, SimulatorBridgeConnection sink) {
		throw new InternalException(null, "Unimplemented method", "INTERNAL_ERROR");
	}

    boolean isPresent(String udid);
}
