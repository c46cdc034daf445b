package com.torlelin.ios.simulator;

class SimulatorResourcesHolder {
	private SimulatorResourcesHolder() { }

	/**
	 * Created during class initialization, which the JVM runs once and thread-safely, on the first
	 * getInstance() call.
	 */
	static final SimulatorResources INSTANCE           = new SimulatorResources();
}
