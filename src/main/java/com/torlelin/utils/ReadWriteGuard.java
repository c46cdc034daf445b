/*
 * A standalone ReentrantReadWriteLock that runs caller-supplied functions on caller-supplied
 * arguments through ConcurrencyUtils.runLocked. readWith uses the read lock and writeWith uses the
 * write lock. The manual lock and unlock methods must be paired on the same thread.
 */
package com.torlelin.utils;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.BiFunction;
import java.util.function.Function;

public class ReadWriteGuard {

  private final ReadWriteLock lock = new ReentrantReadWriteLock();

  public <T, R> R readWith(Function<T, R> function, T p) {
    return ConcurrencyUtils.runLocked(lock.readLock(), () -> function.apply(p));
  }

  public <T, R, U> R readWith(BiFunction<T, U, R> function, T p1, U p2) {
    return ConcurrencyUtils.runLocked(lock.readLock(), () -> function.apply(p1, p2));
  }

  public <T, R, U, V> R readWith(TriFunction<T, U, V, R> triFunction, T p1, U p2, V p3) {
    return ConcurrencyUtils.runLocked(lock.readLock(), () -> triFunction.apply(p1, p2, p3));
  }

  public void readLock() {
    lock.readLock().lock();
  }

  public void readUnlock() {
    lock.readLock().unlock();
  }

  /**
   * A thread that holds the read lock must release it before calling writeWith. A
   * ReentrantReadWriteLock read lock cannot be upgraded, so the call would wait forever.
   */
  public <T, R, U> R writeWith(BiFunction<T, U, R> function, T p1, U p2) {
    return ConcurrencyUtils.runLocked(lock.writeLock(), () -> function.apply(p1, p2));
  }

  public <T, R, U, V> R writeWith(TriFunction<T, U, V, R> triFunction, T p1, U p2, V p3) {
    return ConcurrencyUtils.runLocked(lock.writeLock(), () -> triFunction.apply(p1, p2, p3));
  }

  public void writeLock() {
    lock.writeLock().lock();
  }

  public void writeUnlock() {
    lock.writeLock().unlock();
  }

}
