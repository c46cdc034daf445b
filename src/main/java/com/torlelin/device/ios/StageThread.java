/*
 * Runs one stage's process() in a loop until it returns false, the pipeline is aborted, or it
 * throws.
 */
package com.torlelin.device.ios;

class StageThread extends Thread {

	final Pipeline pipeline;
	final PipelineStage stage;
	final int stageIndex;
	
	StageThread(Pipeline pipeline, PipelineStage stage, int index) {
		this.pipeline = pipeline;
		this.stage = stage;
		this.stageIndex = index;
	}

	@Override
	public void run() {
		try {
			boolean loopAgain;
			do {
				loopAgain = stage.process();
			} while (loopAgain && !pipeline.aborted.get());
		}
		catch (Exception e) {
			if (!pipeline.aborted.get()) {
				Pipeline.logger.errorLazy(() -> "An error occurred in stage#"+stageIndex+". The pipeline is terminated", e);
			}
		}
		// Passing itself to abort keeps this finishing thread out of the interrupts sent to the
		// other stages.
		if (!pipeline.aborted.get()) {
			pipeline.abort(this);
		}
	}
	
}
