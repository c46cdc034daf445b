/*
 * A no-argument action that Benchmark.measure runs and times; it declares no checked exceptions.
 */
package com.torlelin.logging.timing;

public interface TimedAction {
    void execute();
}
