/*
 * Drives one stage until process returns false, the pipeline is aborted or something is thrown,
 * then aborts the pipeline if nothing else has. So any single stage ending normally stops all
 * stages.
 */
package com.torlelin.device.ios;

class PipelineStageThread extends Thread {
    final PipelineStage stage;
    final int index;
    final Pipeline pipeline;

    PipelineStageThread(Pipeline pipeline, PipelineStage stage, int index) {
        this.pipeline = pipeline;
        this.stage = stage;
        this.index = index;
    }

    @Override
    public void run() {
        try {
            while (this.stage.process() && !this.pipeline.aborted.get()) {
                // Looping
            }
        } catch (Throwable e) {
            // Errors after an abort are expected, since abort interrupts this thread, so they are
            // not logged.
            if (!this.pipeline.aborted.get()) {
                Pipeline.logger.error(() -> "An error occurred in stage#" +
                        this.index + ". The pipeline is terminated", e);
            }
        }
        if (!this.pipeline.aborted.get()) {
            this.pipeline.abort(this);
        }
    }
}
