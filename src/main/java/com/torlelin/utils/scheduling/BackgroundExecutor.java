package com.torlelin.utils.scheduling;

import com.torlelin.utils.NamedThreadFactory;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process-wide holder of two pools: five shared threads for scheduled work and an unbounded cached
 * pool for other background work. It also tracks child processes so they can be destroyed on JVM
 * exit.
 */
public class BackgroundExecutor {
    static Logger _log = LoggerFactory.getLogger(BackgroundExecutor.class);

    /**
     * All scheduled tasks share these five threads, so a scheduled task that blocks delays the
     * others. Long work belongs on taskExecutor via submitTask.
     */
    private ScheduledExecutorService executor = Executors.newScheduledThreadPool(5, new NamedThreadFactory("BackgroundSchedule-"));
    // executor for regular background work that is not scheduled.
    private ExecutorService taskExecutor = Executors.newCachedThreadPool(new NamedThreadFactory("BackgroundTask-"));
    /**
     * Created eagerly. Every construction registers its own shutdown hook, so extra instances each
     * add one more hook.
     */
    private static BackgroundExecutor instance = new BackgroundExecutor();
    private NamedRunnable processMonitor = null;
    /**
     * Receives each weak reference once its Process becomes unreachable.
     */
    ReferenceQueue<Process> processQueue = new ReferenceQueue<>();
    /**
     * Holding the references here keeps them reachable until they are enqueued. Copy-on-write lets
     * shutdown iterate while the monitor removes entries.
     */
    List<Reference<? extends Process>> processReferences = new CopyOnWriteArrayList<>();

    public static BackgroundExecutor getInstance() {
        return instance;
    }

    public BackgroundExecutor() {
        Runtime.getRuntime().addShutdownHook(new Thread(this::shutdown));
    }

    /**
     * Runs from the shutdown hook. Processes are handled before the pools stop, and shutdownNow
     * interrupts running tasks and discards queued ones.
     */
    public void shutdown() {
        for (Reference<? extends Process> reference : processReferences) {
            Process process = reference.get();
            if (process != null)
                process.destroy();
        }

        executor.shutdownNow();
        taskExecutor.shutdownNow();
    }

    /**
     * spawn a scheduler task that runs once after the given delay.
     */
    public ScheduledFuture<?> scheduleTask(NamedRunnable task, long delay, TimeUnit timeUnit) {
        return executor.schedule(task, delay, timeUnit);
    }

    /**
     * spawn a scheduler task that runs once in a while.
     */
    public ScheduledFuture<?> scheduleRepeating(NamedRunnable task, long initialDelay, long delay, TimeUnit timeUnit) {
        // With fixed delay, each run starts the given delay after the previous run ends. If one
        // run throws, later runs are suppressed.
        return executor.scheduleWithFixedDelay(task, initialDelay, delay, timeUnit);
    }

    /**
     * spawn a long term task on the background task pool.
     */
    public Future<?> submitTask(NamedRunnable task) {
        return taskExecutor.submit(task);
    }

    /** spawn a scheduler task that runs once after the given delay. */
    public ScheduledFuture<?> scheduleNamedTask(String name, Runnable runnable, long delay, TimeUnit timeUnit) {
        return executor.schedule(NamedRunnable.withName(name, runnable), delay, timeUnit);
    }

    /** spawn a scheduler task that runs once in a while. */
    public ScheduledFuture<?> scheduleNamedRepeating(String name, Runnable runnable, long initialDelay, long delay, TimeUnit timeUnit) {
        return executor.scheduleWithFixedDelay(NamedRunnable.withName(name, runnable), initialDelay, delay, timeUnit);
    }

    public ScheduledFuture<?> scheduleNamedAtFixedRate(String name, Runnable runnable, long initialDelay, long period, TimeUnit timeUnit) {
        // With fixed rate, runs never overlap. A run that overruns its period makes the next one
        // start late rather than concurrently.
        return executor.scheduleAtFixedRate(NamedRunnable.withName(name, runnable), initialDelay, period, timeUnit);
    }

    /** spawn a long term task on the background task pool. */
    public Future<?> submitNamedTask(String name, Runnable runnable) {
        return taskExecutor.submit(NamedRunnable.withName(name, runnable));
    }

    public <T> Future<T> submitNamedCallable(String name, Callable<T> callable) {
        // The wrapper names the worker thread for the duration of the call.
        return taskExecutor.submit(new ThreadNamingCallable<>(callable, name));
    }

    public Future<?> submit(String name, Runnable runnable) {
        return submitNamedTask(name, runnable);
    }

    public <T> Future<T> submit(String name, Callable<T> callable) {
        return submitNamedCallable(name, callable);
    }

    public ScheduledFuture<?> scheduleWithFixedDelay(String name, Runnable runnable, long initialDelay, long delay, TimeUnit timeUnit) {
        return scheduleNamedRepeating(name, runnable, initialDelay, delay, timeUnit);
    }

    // keep a weak reference to the process so it can be destroyed on shutdown
    public void trackProcess(Process process) {
        // The monitor is set up even when process is null. A null process is not tracked.
        ensureMonitorStarted();
        if (process != null) {
            WeakReference<Process> reference = new WeakReference<>(process, processQueue);
            processReferences.add(reference);
        }
    }

    private void ensureMonitorStarted() {
        // A class lock guards the check-then-create, so concurrent callers create only one
        // monitor.
        synchronized (BackgroundExecutor.class) {
            // the monitor is created only once
            if (processMonitor == null) {
                processMonitor = new ProcessMonitorTask(this);
            }
        }
    }

    /**
     * Interrupts the calling thread after timeoutMillis unless the returned future is cancelled
     * first. Callers must cancel it when their work ends, or the thread is interrupted later
     * during unrelated work.
     */
    public Future<?> startWatchdog(long timeoutMillis) {
        Thread thread = Thread.currentThread();
        return scheduleNamedTask("Watchdog for " + thread, new InterruptTask(this , thread), timeoutMillis, TimeUnit.MILLISECONDS);
    }
}
