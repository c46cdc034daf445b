/*
 * Runs a chain of stages, each on its own thread, with a one-slot queue between neighbours so a
 * stage runs at most one item ahead of the next. start launches every thread and blocks until the
 * pipeline is aborted, which happens when any stage thread ends or fails. All stages must be added
 * before start, since only threads present then are started.
 */
package com.torlelin.device.ios;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import com.torlelin.logging.AppLogger;

class Pipeline {

    static final AppLogger logger = AppLogger.forClass(Pipeline.class);

    private List<PipelineStage<?, ?>> stages = new ArrayList<>();
    private List<Thread> threads = new ArrayList<>();
    AtomicBoolean aborted = new AtomicBoolean(false);
    private Semaphore finished = new Semaphore(0);

    public <In, Out> void addStage(PipelineStage<In, Out> stage) {
        final int stageIndex = this.stages.size();
        this.stages.add(stage);
        Thread thread = new PipelineStageThread(this, stage, stageIndex);
        thread.setName("Pipeline stage#" + stageIndex);
        stage.setStageIndex(stageIndex);
        thread.setPriority(stage.getPriority());
        this.threads.add(thread);
        stage.setPipeline(this);

        if (stageIndex == 0) {
            // First stage.
            return;
        }

        // Capacity 1 gives back-pressure: emit blocks until the next stage has taken the previous
        // item. The first stage gets no input, and the last keeps a null output.
        BlockingQueue<In> input = new ArrayBlockingQueue<>(1);
        final PipelineStage lastStage = this.stages.get(stageIndex - 1);
        lastStage.setOutput(input);
        stage.setInput(input);
    }

    public void abort(Thread caller) {
        if (null == caller) {
            logger.debug("Pipeline is aborted");
        } else {
            logger.lazyDebug(() -> "Pipeline is aborted by thread " + caller.getName());
        }
        this.aborted.set(true);
        // The caller is skipped because it is the stage thread that is already ending.
        this.threads.stream().filter(thread -> thread != caller).forEach(thread -> {
            try {
                thread.interrupt();
            } catch (Throwable ignored) {
            }
        });
        // Releasing the permit lets start return.
        this.finished.release();
    }

    public void start() {
        this.threads.forEach(Thread::start);
        try {
            this.finished.acquire();
        } catch (InterruptedException e) {
            logger.info("Pipeline was interrupted", e);
            abort(null);
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt();
        }
    }
}
