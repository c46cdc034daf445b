/*
 * Implements the mock-location interface for a simulator device by throwing
 * UnsupportedOperationException from every operation. Callers that use MockLocationHolder
 * generically must catch that exception or avoid these calls for this device.
 */
package com.torlelin.device.ios;

import com.torlelin.device.MockLocation;
import com.torlelin.device.MockLocationHolder;

class MockLocationHandler implements MockLocationHolder {

	final SimulatorDevice2 device;
	
	MockLocationHandler(SimulatorDevice2 device) {
		this.device = device;
	}
	
	@Override
	public void setLocation(MockLocation mockLocation) {
		throw new UnsupportedOperationException(
				"setLocation is not implemented for iOS Simulator Device");

	}

	@Override
	public void clearLocation() {
		throw new UnsupportedOperationException(
				"clearLocation is not implemented for iOS Simulator Device");

	}

	@Override
	public MockLocation getMockLocation() {
		throw new UnsupportedOperationException(
				"getLocation is not implemented for iOS Simulator Device");

	}

	@Override
	public boolean hasLocation() {
		// Throws rather than returning false, so hasLocation cannot serve as a safe capability
		// probe on this device.
		throw new UnsupportedOperationException(
				"isMockLocationSupported is not implemented for iOS Simulator Device");
	}

	@Override
	public void applyLocation() {
		throw new UnsupportedOperationException(
				"enableMockLocation is not implemented for iOS Simulator Device");
	}

}
