/*
 * Interface with no methods, implemented by the simulator control facade.
 */
package com.torlelin.ios.simulator;

public interface SimulatorService {

}
