/*
 * Base class for one stage: its thread calls process repeatedly until it returns false. process
 * reads from the previous stage with takeInput and passes results on with emit, and both calls
 * block on the one-slot queues set up by Pipeline.
 */
package com.torlelin.device.ios;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;

import com.torlelin.logging.AppLogger;

abstract class PipelineStage<In, Out> {

    private static final AppLogger logger = AppLogger.forClass(PipelineStage.class);

    /**
     * Stays null for the first stage, so only later stages may call takeInput.
     */
    private BlockingQueue<In> input = null;
    private BlockingQueue<Object> output = null;
    private Pipeline pipeline;
    private Integer stageIndex = null;

    public int getPriority() {
        return Thread.NORM_PRIORITY;
    }

    public abstract boolean process() throws IOException, InterruptedException;

    @SuppressWarnings("unchecked")
    void setOutput(BlockingQueue<?> output) {
        // The cast is unchecked because Pipeline wires queues through a raw reference to the
        // previous stage.
        this.output = (BlockingQueue<Object>)output;
    }

    void setInput(BlockingQueue<In> input) {
        this.input = input;
    }

    void setPipeline(Pipeline pipeline) {
        this.pipeline = pipeline;
    }

    protected In takeInput() throws InterruptedException {
        // The emptiness check only decides whether to log; take still blocks until an item arrives
        // or the thread is interrupted.
        if (this.input.isEmpty()) {
            logger.lazyTrace(() -> "Probably, pipeline stage#" + stageLabel() + " will be held because its input is not yet ready");
        }
        return this.input.take();
    }

    protected Out emit(Out o) throws InterruptedException {
        // With no next stage the value is only returned, not queued.
        if (null != this.output) {
            if (!this.output.isEmpty()) {
                logger.lazyTrace(() -> "Probably, pipeline stage#" + stageLabel() + " will be held because the next stage is " +
                        "not yet ready to absorb a new input");
            }
            this.output.put(o);
        }

        return o;
    }

    protected void setStageIndex(int stageIndex) {
        this.stageIndex = stageIndex;
    }

    private String stageLabel() {
        return (null == this.stageIndex) ? "unknown" : this.stageIndex.toString();
    }
}
