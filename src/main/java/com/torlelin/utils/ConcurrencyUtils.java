/*
 * Static factories that wrap values, suppliers, runnables, consumers and functions in small
 * adapter objects for locking, synchronization or error fallback. Each get-, run- or runWith-
 * method builds the same adapter as its matching factory and calls it once, so it has that
 * adapter's result, behavior and exceptions. The locked overloads take a java.util.concurrent
 * Lock, and synchronizedSupplier and getSynchronized take a plain monitor object.
 */
package com.torlelin.utils;

import java.util.concurrent.locks.Lock;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public final class ConcurrencyUtils {

  public static <T> ChainableSupplier<T> synchronizedOf(T t) {
    return new PresentValue<>(t);
  }

  public static <T> ChainableSupplier<T> plain(T t) {
    return new ConstantValue<T>(t);
  }

  public static <T> ChainableSupplier<T> lazyOf(Supplier<T> lazyValue) {
    return new SupplierValue<>(lazyValue);
  }

  public static <T> Supplier<T> locked(Lock lock, Supplier<T> runnable) {
    return new LockedSupplier(lock, runnable);
  }

  public static <T> T runLocked(Lock lock, Supplier<T> supplier) {
    return locked(lock, supplier).get();
  }

  public static Runnable locked(Lock lock, Runnable runnable) {
    return new LockedRunnable(lock, runnable);
  }

  public static void runLocked(Lock lock, Runnable runnable) {
    locked(lock, runnable).run();
  }

  public static <T, R> Function<T, R> synchronizedFunction(Function<T, R> target) {
    return new SynchronizedFunction(target);
  }

  public static <R> Supplier<R> synchronizedSupplier(Object lock, Supplier<R> target) {
    return new SynchronizedSupplier(lock, target);
  }

  public static <R> R getSynchronized(Object lock, Supplier<R> target) {
    return synchronizedSupplier(lock, target).get();
  }

  /**
   * The three withFallback overloads differ by target type. For a ThrowingSupplier, the fallback
   * is a Function from Throwable to a replacement R. For a ThrowingRunnable or ThrowingConsumer,
   * the fallback is a Consumer of the Throwable.
   */
  public static <R, E extends Throwable> Supplier<R> withFallback(
          ThrowingSupplier<R, E> target,
          Function<Throwable, R> fallbackFunction) {
    return new FallbackSupplier(target, fallbackFunction);
  }

  public static <R, E extends Throwable> R getWithFallback(
          ThrowingSupplier<R, E> target,
          Function<Throwable, R> fallbackFunction) {
    return withFallback(target, fallbackFunction).get();
  }

  public static <E extends Throwable> Runnable withFallback(
          ThrowingRunnable<E> target,
          Consumer<Throwable> fallbackConsumer) {
    return new ErrorHandlingRunnable(target, fallbackConsumer);
  }

  public static <T, E extends Throwable> Consumer<T> withFallback(
          ThrowingConsumer<T, E> target,
          Consumer<Throwable> fallbackConsumer) {
    return new ErrorHandlingConsumer(target, fallbackConsumer);
  }

  public static <E extends Throwable> void runWithFallback(
          ThrowingRunnable<E> target,
          Consumer<Throwable> fallbackConsumer) {
    withFallback(target, fallbackConsumer).run();
  }

}
