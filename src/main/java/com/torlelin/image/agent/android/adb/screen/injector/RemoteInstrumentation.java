package com.torlelin.image.agent.android.adb.screen.injector;

import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.android.instrumentation.InstrumentationConnection;

import java.io.IOException;

/**
 * Plain stand-in for the instrumentation connection of a device that a cloud agent serves: the
 * agent (a server that drives devices on other machines) is not part of this program, so no
 * connection can be opened and construction fails with an IOException, which
 * AndroidInstrumentationHandlerImpl reports as a failed application connection.
 */
class RemoteInstrumentation extends InstrumentationConnection {

	RemoteInstrumentation(DeviceInfoImpl deviceInfo, String packageName, String mainClass, int instrumentationPort,
			String builtinPath, Boolean debug) throws IOException {
		throw new IOException("Instrumentation of " + packageName + " on " + deviceInfo.getSerialNumber()
				+ " through the cloud agent at " + deviceInfo.getAgentHost() + " is not available");
	}

	@Override
	public void init(boolean launch) {
		throw new UnsupportedOperationException("No cloud agent connection");
	}
}
