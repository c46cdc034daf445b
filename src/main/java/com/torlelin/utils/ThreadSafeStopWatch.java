/*
 * Wraps a commons-lang StopWatch so every operation runs while holding this wrapper's lock;
 * restart resets and starts under that one lock, so no other call can slip between the two steps.
 */
package com.torlelin.utils;

import org.apache.commons.lang.time.StopWatch;

/**
 * A thread-safe wrapper for {@link StopWatch}
 */
public class ThreadSafeStopWatch {

  private StopWatch stopWatch;

  public ThreadSafeStopWatch() {
    stopWatch = new StopWatch();
  }
  
  public synchronized void start() {
    stopWatch.start();
  }
  
  public synchronized void stop() {
    stopWatch.stop();
  }

  public synchronized void reset() {
    stopWatch.reset();
  }

  public synchronized void restart() {
    reset();
    start();
  }

  public synchronized long getTime() {
    return stopWatch.getTime();
  }
}
