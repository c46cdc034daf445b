package com.torlelin.utils;

import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.concurrent.Duration;

import java.util.function.Supplier;

public class Waiter {

  private boolean resumed = false;

  /**
   * Waits up to the given time, or until another thread calls {@link #resume()}; returns at once
   * if it was already called.
   */
  public synchronized void waitFor(long milliseconds) throws InterruptedException {
    long end = System.currentTimeMillis() + milliseconds;
    long left = milliseconds;
    while (!resumed && left > 0) {
      wait(left);
      left = end - System.currentTimeMillis();
    }
  }

  public synchronized void resume() {
    resumed = true;
    notifyAll();
  }

  /**
   * Restores the interrupt flag and turns interruption into an InternalException tagged
   * STOP_BY_USER.
   */
  public static void sleep(long milliseconds) {
      // A thread that is already interrupted fails before sleeping at all.
      if (Thread.currentThread().isInterrupted()) {
          throw new InternalException(new InterruptedException(),"Thread was was interrupted","STOP_BY_USER");
      }
    try {
        Thread.sleep(milliseconds);
    } catch (InterruptedException ex) {
        // The interrupt flag is set again so callers further up still see the interruption.
        Thread.currentThread().interrupt();
        throw new InternalException(ex,"Sleep was interrupted","STOP_BY_USER");
    }
  }

  public static void sleepFor(Duration duration) {
    sleep(duration.ms());
  }

  /**
   * Sleeps until a certain amount of time after a given starting point
   * @param start Call System.currentTimeMillis() to generate the starting
   *              point for the calculation. It might not be accurate
   *              enough if the input is calculated earlier
   * @param toSleep The amount of time to sleep
   * @param checkInterval The amount of time between two sleeps, the minimum value is 0
   * @return The current unix epoch, measured in milliseconds
   */
  public static long waitUntil(
		  long start, long toSleep, long checkInterval) {
	  // Skips sleeping when one check interval would already reach the deadline. Example:
	  // start=1000, toSleep=500, now=1200, interval=100 gives 1300 < 1500, so it sleeps 300 ms.
	  final long now = System.currentTimeMillis();
      if (now + Math.max(checkInterval, 0) >= start + toSleep) {
          return now;
      }
	  sleep(Math.max(start + toSleep - now, 0));
    return  System.currentTimeMillis();
  }

  public static long waitUntilUnits(
    long start, Duration toSleep, Duration checkInterval
  ) {
    return waitUntil(
      start, toSleep.ms(), checkInterval == null ? 0 : checkInterval.ms()
    );
  }

  /**
   * The remaining budget is start + max - now, so time spent before the call counts against
   * maxDuration.
   */
  public static long waitUntilCondition(
      long start, Duration maxDuration, Duration checkInterval,
      Supplier<Boolean> action) {
      final long now = System.currentTimeMillis();
      if (now + Math.max(checkInterval.ms(), 0) >= start + maxDuration.ms()) {
          return now;
      }
      return waitWhile(Duration.ms(start + maxDuration.ms() - now),
          checkInterval, action);
  }

  /**
   * Polls action until it returns true or the deadline passes. Each sleep is the smaller of the
   * interval and the time left, clamped to 0 so it never overshoots the deadline.
   */
  public static long waitWhile(Duration maxDuration, Duration checkInterval, Supplier<Boolean> action) {
      final long interval = checkInterval.ms();
      final long endTime = System.currentTimeMillis() + maxDuration.ms();
      while (endTime > System.currentTimeMillis() && !action.get()) {
          Waiter.sleep(Math.max(
              Math.min(endTime - System.currentTimeMillis(), interval),0));
      }
      return System.currentTimeMillis();
  }

}
