/*
 * Names each thread after the toString of its runnable, replacing the name the base factory gave
 * it. Each thread gets an uncaught-exception handler labelled Cloud server requests manager.
 */
package com.torlelin.image.agent.cloudserver;

import com.torlelin.utils.NamedThreadFactory;

public class CloudServerThreadFactory extends NamedThreadFactory {

    public CloudServerThreadFactory(String namePrefix) {
        super(namePrefix);
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread thread = super.newThread(r);
        Thread.UncaughtExceptionHandler exHandler = new NamedUncaughtExceptionHandler("Cloud server requests manager");
        thread.setUncaughtExceptionHandler(exHandler);
        thread.setName(r.toString());
        return thread;
    }
}
