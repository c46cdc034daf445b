/*
 * Builds the connection factory once, on first use of this class. If
 * IosSimulatorControl.checkSupport reports false, the factory stays null and getInstance returns
 * null.
 */
package com.torlelin.ios.simulator;

import java.nio.file.Path;

class SimulatorFactoryHolder {
	private SimulatorFactoryHolder() { }
	
	final static SimulatorConnectionFactory factory = createFactory();

	private static SimulatorConnectionFactory createFactory() {
		if (!IosSimulatorControl.checkSupport().getLeft()) { // not supported
			SimulatorConnectionFactory.log.warn("Simulators not supported - not creating simulator connections factory.");
			return null;
		}
		return new SimulatorConnectionFactory((Path) SimulatorConnectionFactory.tempDirs.get());
	}

}
