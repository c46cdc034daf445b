/*
 * Runnable that reads a ValueBase when run and passes the value to the consumer.
 */
package com.torlelin.utils;

import java.util.function.Consumer;

class ValueConsumer implements Runnable {
    final Consumer consumer;
    final ValueBase source;

    ValueConsumer(ValueBase source, Consumer consumer) {
        this.source = source;
        this.consumer = consumer;
    }

    @Override
    public void run() {
        Object v = source.get();

        // A null value is skipped, so the consumer never receives null.
        if (v != null) {
            consumer.accept(v);
        }
    }

}
