/*
 * Wraps a task so that its parallelizer's pending count drops when it finishes, whether it returns
 * or throws; the result is discarded.
 */
package com.torlelin.device.ios;

import java.util.concurrent.Callable;

class ParallelTask implements Callable<Void> {

    final Callable task;
    final Parallelizer parallelizer;

    ParallelTask(Parallelizer parallelizer, Callable task) {
        this.parallelizer = parallelizer;
        this.task = task;
    }

    @Override
    public Void call() throws Exception {
        try {
            this.task.call();
        } finally {
            this.parallelizer.decrement();
        }
        return null;
    }
}
