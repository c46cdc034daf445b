/*
 * Process-wide singleton that runs background work on named threads and tracks external processes
 * through references. Timed jobs go to a four-thread scheduled pool, and one-off Runnables and
 * Callables go to a cached pool. Each task is wrapped so its thread carries a caller-supplied
 * name. References registered with processQueue are drained by the orphan monitor, which destroys
 * processes whose owners went away. The shutdown hook added in the constructor destroys live
 * processes still in the list and stops the scheduled pool.
 */
package com.torlelin.utils.executor;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import com.torlelin.utils.NamedThreadFactory;

public class ProcessManager {

	static Logger _log = Logger.getLogger(ProcessManager.class); 

	/**
	 * Package-visible so ShutdownHook can call shutdownNow on it.
	 */
	ScheduledExecutorService executor = Executors.newScheduledThreadPool(4, new NamedThreadFactory("BackgroundSchedule-"));
	private ExecutorService taskExecutor = Executors.newCachedThreadPool(new NamedThreadFactory("BackgroundTask-"));

	private static ProcessManager instance = new ProcessManager();
	private NamedThread orphanMonitor = null; 

	public static ProcessManager getInstance() {
		return instance;
	}

	public final ScheduledFuture<?> scheduleDelayed(String name, Runnable task, long delay, TimeUnit unit) {
		return executor.schedule(new NamedRunnable(name, task), delay, unit);
	}

	public final ScheduledFuture<?> scheduleWithFixedDelay(String name, Runnable task, long initial, long delay, TimeUnit unit) {
		return executor.scheduleWithFixedDelay(new NamedRunnable(name, task), initial, delay, unit);
	}

	public final Future<?> submitRunnable(String name, Runnable task) {
		return taskExecutor.submit(new NamedRunnable(name, task));
	}

	public final <T> Future<T> submitCallable(String name, Callable<T> task) {
		return taskExecutor.submit(new NamedCallable<T>(task, name));
	}

	// Monitors orphan processes
	public ReferenceQueue<Process> processQueue = new ReferenceQueue<Process>();
	/**
	 * A copy-on-write list lets the monitor remove entries while the shutdown hook iterates
	 * without a ConcurrentModificationException.
	 */
	public List<Reference<? extends Process>> processes = new CopyOnWriteArrayList<Reference<? extends Process>>();

	// A single thread to kill orphans
	public void startOrphanMonitor() {
		// Double-checked test: the unlocked check skips locking once the monitor exists, and the
		// second check stops two racing callers from both starting a thread.
		if (orphanMonitor == null) {
			synchronized (ProcessManager.class) {
				if (orphanMonitor == null) {
					orphanMonitor = new OrphanProcessMonitor(this);
					orphanMonitor.start();
				}
			}
		}
	}

	/**
	 * Every construction registers another shutdown hook, including the one for the static
	 * instance.
	 */
	public ProcessManager() {
		Runtime.getRuntime().addShutdownHook(new ShutdownHook(this));
	}
}
