/*
 * Runnable that reads the value each time it runs and passes it to the consumer; a null value is
 * skipped.
 */
package com.torlelin.utils;

import java.util.function.Consumer;

class ConsumeAction implements Runnable {

    final Consumer consumer;
    final AbstractValue value;

    ConsumeAction(final AbstractValue value, final Consumer consumer) {
        this.value = value;
        this.consumer = consumer;
    }

    @Override
    public void run() {
        final Object o = value.get();
        if (o != null){
            consumer.accept(o);
        }
    }
}
