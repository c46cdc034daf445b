package com.torlelin.device;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

final class FrameWriterThread extends Thread {
    /**
     * Capacity 1: enqueue blocks until the writer has taken the previous task, so producers are
     * held to the writer's pace.
     */
    private final BlockingQueue<FrameTask> queue = new LinkedBlockingQueue<>(1);
    private final RecordingState session;
    private final File outputFile;

    public FrameWriterThread(final File file, final int frameRate) {
        super("FrameProducingThread");
        this.setPriority(Thread.MAX_PRIORITY);
        session = new RecordingState(file, frameRate);
        outputFile = file;
    }

    /**
     * Tasks run until one returns false; after that nothing is taken, so a second enqueue blocks.
     */
    @Override
    public void run() {
        // run until the current task tells us not to run anymore
        try {
            while (queue.take().process(session));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // wake up everyone waiting on the output file
        synchronized (outputFile) {
            // Waiters must lock this same File instance; an equal File object is not notified.
            outputFile.notifyAll();
        }
    }

    public void enqueue(FrameTask task) {
        try {
            queue.put(task);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
