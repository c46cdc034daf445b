/*
 * Background loop that reclaims processes whose references reach the manager's reference queue.
 * Each dequeued reference is also dropped from the manager's process list, so the shutdown hook
 * will not touch it again.
 */
package com.torlelin.utils.executor;

import java.lang.ref.Reference;

final class OrphanProcessMonitor extends NamedThread {

	private ProcessManager manager;

    public OrphanProcessMonitor(ProcessManager manager) {
        super("Running Processes Monitor");
        this.manager = manager;
    }

    @Override
    protected final void doRun() {
        while (true) {
            try {
            	// Blocks until the garbage collector enqueues a reference; this is the only point
            	// where the loop waits.
            	Reference<? extends Process> ref = manager.processQueue.remove();
            	this.manager.processes.remove(ref);
            	// get may return null if the reference was already cleared, and then there is
            	// nothing left to destroy.
            	Process process = ref.get();
            	ref.clear();
                if (process != null) {
                	ProcessManager._log.warn("Will kill orphan process");
                	process.destroy();
                }
            } catch (InterruptedException ex) {
                  // Interruption is the only way out of the loop, so stopping this thread means
                  // interrupting it.
                  break;
            }
        }
    }
}
