/*
 * JVM shutdown hook that destroys every tracked process whose reference still yields a live
 * Process, then stops the manager's scheduled executor.
 */
package com.torlelin.utils.executor;

import java.lang.ref.Reference;

final class ShutdownHook extends Thread {

	private ProcessManager manager;

    ShutdownHook(ProcessManager manager) {
		this.manager = manager;
	}
    
	@Override
    public final void run() {
		for (Reference<? extends Process> ref :this.manager.processes) {
			// A cleared or collected reference returns null here and is skipped.
			Process p = ref.get();
			if (p != null) {
				p.destroy();
			}
		}
		this.manager.executor.shutdownNow();
    }
}
