package com.torlelin.utils;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Supplier over a stored value. peek hands the value to the consumer and returns this for
 * chaining.
 */
public abstract class ValueHolder<T> implements ChainableSupplier<T> {
  protected  T  currentValue;

  protected ValueHolder(T value) {
    this.currentValue = value;
  }

  /** Holds the value that the source gives now. */
  protected ValueHolder(Supplier<? extends T> source) {
    this(source.get());
  }

  @Override
  public T get() {
    return currentValue;
  }

  /** Maps the held value when it is read; a null value gives the fallback. */
  @Override
  public <R> ChainableSupplier<R> mapOr(Function<? super T, ? extends R> mapper, R fallback) {
    return new MappedValue<>(this, mapper, fallback);
  }

  /** The runnable hands the held value to the consumer, and skips a null value. */
  @Override
  public Runnable toRunnable(Consumer<T> consumer) {
    return () -> {
      if (currentValue != null) {
        consumer.accept(currentValue);
      }
    };
  }

  @Override
  public ChainableSupplier<T> peek(Consumer<T> consumer) {
    consumer.accept(this.currentValue);
    return this;
  }
}
