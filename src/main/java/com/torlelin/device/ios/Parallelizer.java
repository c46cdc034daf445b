/*
 * Runs batches of tasks on fixed thread pools shared by identifier and waits for a batch to
 * finish. Each getPool call returns a new Parallelizer with its own counter and gate over the
 * shared executor.
 */
package com.torlelin.device.ios;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.tuple.Pair;

import com.torlelin.logging.AppLogger;
import com.torlelin.utils.Waiter;
import com.torlelin.utils.NamedThreadFactory;

class Parallelizer {

    private static AppLogger logger = AppLogger.forClass(Parallelizer.class)
            .withTag("jdoe");
    private static Map<String, Pair<ExecutorService, Integer>> pools = new HashMap<>();

    /**
     * Returns an existing or a new parallelizer from a pool attached to a given identifier.
     * @param id The pool identifier.
     * @return A parallelizer.
     */
    public static Parallelizer getPool(String id) {
        Pair<ExecutorService, Integer> poolEntry;
        synchronized (pools) {
            if (pools.containsKey(id)) {
                poolEntry = pools.get(id);
            } else {
                // One thread per available processor, with 1 as a floor.
                int threadCount = Math.max(Runtime.getRuntime().availableProcessors(), 1);
                poolEntry = Pair.of(Executors.newFixedThreadPool(
                        threadCount, new NamedThreadFactory(id)), threadCount);
                pools.put(id, poolEntry);
            }
        }

        return new Parallelizer(poolEntry);
    }

    private final ExecutorService executor;
    private final Waiter gate = new Waiter();
    /**
     * Starts at 1, a token held by the waiter, so tasks that finish early cannot bring the count
     * to zero; submit adds one and each finished task removes one.
     */
    private AtomicInteger pending = new AtomicInteger(1);
    private boolean locked = false;

    private Parallelizer(Pair<ExecutorService, Integer> poolEntry) {
        this.executor = poolEntry.getLeft();
    }

    public void submit(Callable<Void> task) {
        ParallelTask parallelTask = new ParallelTask(this, task);
        synchronized (this) {
            if (locked) {
                logger.warn("The parallelizer is already locked");
                return;
            }
        }
        pending.incrementAndGet();
        this.executor.submit(parallelTask);
    }

    public void waitForCompletion(long timeout) {
        synchronized (this) {
            // Once locked, later submits are dropped with a warning.
            locked = true;
        }
        // Example: two submits raise pending to 3; once both finish it is 1, and this call drops
        // the token to 0, which resumes the gate.
        decrement();
        try {
            this.gate.waitFor(timeout);
        } catch (InterruptedException ex) {
            // An interrupt is logged and the method returns normally.
            logger.debug("The parallelizer was interrupted when it was waiting for " + timeout + "ms", ex);
        }
    }

    final void decrement() {
        if (this.pending.decrementAndGet() == 0) {
            this.gate.resume();
        }
    }
}
