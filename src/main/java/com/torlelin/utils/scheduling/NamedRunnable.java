/*
 * Base for tasks that add their name to the running thread's name while runTask executes, then put
 * the old name back even if the task throws.
 */
package com.torlelin.utils.scheduling;

public abstract class NamedRunnable  implements Runnable {

    private final String name;

    protected NamedRunnable(String name) {
        this.name = name;
    }

    @Override
    public final void run() {
        Thread thread = Thread.currentThread();
        String currentName = thread.getName();
        // Strips any earlier '--' suffix first, so 'pool-1--old' running task 'sync' becomes
        // 'pool-1--sync'.
        thread.setName(currentName.replaceFirst("--.*$","") + "--" + this.name);
        try {
            runTask();
        } finally {
            thread.setName(currentName);
        }
    }

    protected abstract void runTask();


    public static Runnable withName(String name, Runnable runnable) {
        return new NamedDelegateRunnable(name, runnable);
    }
}
