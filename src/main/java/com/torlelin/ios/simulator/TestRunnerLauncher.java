/*
 * Contract for starting a test runner on a simulator, given a timeout and three ports.
 */
package com.torlelin.ios.simulator;

public interface TestRunnerLauncher {

    RunnerProcess startTestRunner(SimulatorDevice device, long timeout, int localPort, int artifactPort, int defaultPort);

}
