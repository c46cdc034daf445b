package com.torlelin.ios.simulator;

/**
 * Declares no members and no behavior of its own.
 */
class SimulatorMarker {
}
