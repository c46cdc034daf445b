package com.torlelin.utils;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public interface ChainableSupplier<T> extends Supplier<T> {

	/**
	 * Maps the supplied value.
	 * @param mapper The function to map the value with
	 * @param fallback The fallback value
	 * @return The new chainable supplier
	 */
	<R> ChainableSupplier<R> mapOr(Function<? super T, ? extends R> mapper, R fallback);

	/**
	 * Same as mapOr with a null fallback.
	 */
	default <R> ChainableSupplier<R> map(Function<? super T, ? extends R> function) {
		return mapOr(function, null);
	}

	/**
	 * A checked exception from the function yields the fallback. FallbackFunction catches
	 * Exception only, so Errors still propagate.
	 */
	default <R, E extends Exception> ChainableSupplier<R> mapChecked(ThrowingFunction<? super T, ? extends R, E> checkedFunction, R fallback) {
		final Function<? super T, ? extends R> function = new FallbackFunction<>(this, checkedFunction, fallback);
		return mapOr(function, fallback);
	}

	default <R, E extends Exception> ChainableSupplier<R> mapChecked(ThrowingFunction<? super T, ? extends R, E> checkedFunction) {
		return mapChecked(checkedFunction, null);
	}

	/**
	 * Peeks elements.
	 * @param consumer The function to peek elements with
	 * @return The new chainable supplier
	 */
	ChainableSupplier<T> peek(Consumer<T> consumer);

	Runnable toRunnable(Consumer<T> consumer);

	/**
	 * Runs at once rather than being deferred.
	 */
	default void ifPresent(Consumer<T> consumer) {
		toRunnable(consumer).run();
	}

	/**
	 * The runnable executes at once, when the chain is built, not when get() is later called.
	 */
	default ChainableSupplier<T> andRun(Runnable runnable) {
		runnable.run();
		return this;
	}

}
