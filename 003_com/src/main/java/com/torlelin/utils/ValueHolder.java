package com.torlelin.utils;

import java.util.function.Consumer;

/**
 * Supplier over a stored value. peek hands the value to the consumer and returns this for
 * chaining.
 */
abstract class ValueHolder<T> implements ChainableSupplier<T> {
  protected  T  currentValue;

  protected ValueHolder(T value) {
    this.currentValue = value;
  }

  @Override
  public T get() {
    return currentValue;
  }

  @Override
  public ChainableSupplier<T> peek(Consumer<T> consumer) {
    consumer.accept(this.currentValue);
    return this;
  }
}
