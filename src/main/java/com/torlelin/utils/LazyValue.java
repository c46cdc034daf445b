/*
 * Holds a value made on the first get by a supplier, which runs at most once per holder across
 * threads.
 */
package com.torlelin.utils;

import java.util.function.Supplier;

import com.torlelin.logging.AppLogger;

public class LazyValue<T> {
  /**
   * Logger holder that NewInstanceSupplier uses when it fails to create an instance.
   */
  static LazyValue<AppLogger> logHolder = new LazyValue<>(() -> { return AppLogger.getLogger(LazyValue.class); });
  
  private Supplier<T> supplier;
  private volatile T value;
  
  public static <X> LazyValue<X> of(Supplier<X> supplier) {
    return new LazyValue<>(supplier);
  }

  /**
   * Holds a value that is already known; get returns it as is.
   */
  public static <X> LazyValue<X> of(X value) {
    LazyValue<X> holder = new LazyValue<>(null);
    holder.value = value;
    return holder;
  }

  public static <X> LazyValue<X> ofClass(final Class<X> clazz) {
    return new LazyValue<>(new NewInstanceSupplier(clazz));
  }
  
  protected LazyValue(Supplier<T> supplier) {
    this.value = null;
    this.supplier = supplier;
  }
  
  public T get() {
    // Double-checked locking on the volatile field; the supplier is dropped after its call, so a
    // null result stays null and is not retried.
    if (value == null) {
      synchronized (this) {
        if (value == null && supplier != null) {
          value = supplier.get();
          supplier = null;
        }
      }
    }
    
    return value;
  }
  
  public synchronized T getDontInitialize() {
    return value;
  }
  
  /**
   * After this call get no longer creates the value; the current value, possibly null, is
   * returned.
   */
  public synchronized T blockInitialization() {
    supplier = null;
    return value;
  }
}
