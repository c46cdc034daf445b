/*
 * Supplier that calls the class's no-argument constructor on every get; on InstantiationException
 * or IllegalAccessException it logs through LazyValue's logger and returns null.
 */
package com.torlelin.utils;

/**
 * {@code Supplier} that creates a new instance of the given class
 */
final class NewInstanceSupplier implements java.util.function.Supplier {
  final Class clazz;
  
  NewInstanceSupplier(final Class clazz) {
    this.clazz = clazz;
  }
  
  @SuppressWarnings("deprecation")
  @Override
  public Object get() {
    try {
      return clazz.newInstance();
    } catch (InstantiationException e) {
      LazyValue.logHolder.get().error(() -> (clazz.getSimpleName() + "() has thrown an exception"));
    } catch (IllegalAccessException e) {
      LazyValue.logHolder.get().error(() -> ("Access to " + clazz.getSimpleName() + "() is restricted"));
    }
    
    return null;
  }
}
