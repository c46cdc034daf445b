/*
 * Keeps one value behind its own ReentrantReadWriteLock and runs caller functions on it through
 * ConcurrencyUtils.runLocked. readWith uses the read lock and writeWith uses the write lock. The
 * extra arguments p2 to p4 go straight to the function. The field never changes, so the lock
 * guards work done on the referenced object, not reassignment.
 */
package com.torlelin.utils;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.BiFunction;
import java.util.function.Function;

public class GuardedValue<T> {
  private final ReadWriteLock lock = new ReentrantReadWriteLock();
  private final T value;

  public GuardedValue(T value) {
    this.value = value;
  }

  public <R> R readWith(Function<T, R> function) {
    return ConcurrencyUtils.runLocked(lock.readLock(), () -> function.apply(value));
  }

  public <R, U> R readWith(BiFunction<T, U, R> function, U p2) {
    return ConcurrencyUtils.runLocked(lock.readLock(), () -> function.apply(value, p2));
  }

  public <R, U, V> R readWith(TriFunction<T, U, V, R> triFunction, U p2, V p3) {
    return ConcurrencyUtils.runLocked(lock.readLock(), () -> triFunction.apply(value, p2, p3));
  }

  public <R> R writeWith(Function<T, R> function) {
    return ConcurrencyUtils.runLocked(lock.writeLock(), () -> function.apply(value));
  }

  public <R, U> R writeWith(BiFunction<T, U, R> function, U p2) {
    return ConcurrencyUtils.runLocked(lock.writeLock(), () -> function.apply(value, p2));
  }

  public <R, U, V> R writeWith(TriFunction<T, U, V, R> triFunction, U p2, V p3) {
    return ConcurrencyUtils.runLocked(lock.writeLock(), () -> triFunction.apply(value, p2, p3));
  }

  public <R, U, V, W> R writeWith(QuadFunction<T, U, V, W, R> f, U p2, V p3, W p4) {
    return ConcurrencyUtils.runLocked(lock.writeLock(), () -> f.apply(value, p2, p3, p4));
  }

  /**
   * Manual bracket for the write lock. Each call must be paired with writeUnlock on the same
   * thread, because ReentrantReadWriteLock refuses an unlock from a thread that does not own the
   * lock.
   */
  public void writeLock() {
    lock.writeLock().lock();
  }

  public void writeUnlock() {
    lock.writeLock().unlock();
  }
}
