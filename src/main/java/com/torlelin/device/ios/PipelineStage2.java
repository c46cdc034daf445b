/*
 * Base for one stage of a pipeline linked by blocking queues: a subclass's process pulls items
 * with takeInput and passes results on with emit. The pipeline wires in the input and output
 * queues, the owning Pipeline2 and the index shown in log messages.
 */
package com.torlelin.device.ios;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;

import com.torlelin.logging.AppLogger;

/**
 * An abstract stage in a data processing {@link Pipeline2}.
 */
abstract class PipelineStage2<In, Out> {

	private static final AppLogger log = AppLogger.forClass(PipelineStage2.class)
			.withTag("valeria");

	private BlockingQueue<In> inputQueue = null;
	private BlockingQueue<Object> outputQueue = null;
	private Pipeline2 pipeline;
	private Integer stageIndex = null;

	public int getPriority() {
		return 5;
	}

	public abstract boolean process() throws IOException, InterruptedException;

	void setOutputQueue(BlockingQueue<? extends Object> outputQueue2) {
		this.outputQueue = (BlockingQueue<Object>) outputQueue2;
	}

	void setInputQueue(BlockingQueue<In> inputQueue2) {
		inputQueue = inputQueue2;
	}

	void setPipeline(Pipeline2 pipeline2) {
		pipeline = pipeline2;
	}

	/**
	 * Blocks until an item arrives; the empty check only adds a debug note before waiting.
	 */
	protected In takeInput() throws InterruptedException {
		if (inputQueue.isEmpty())
			log.debug("Probably, pipeline stage#" + stageLabel() + " will be held because its input is not yet ready");
		return inputQueue.take();
	}

	/**
	 * With no output queue, as for a last stage, the item is just returned; otherwise put blocks
	 * while a bounded queue is full.
	 */
	protected Out emit(Out item)
			throws InterruptedException {
		if (outputQueue != null) { // if there is a consumer
			if (!outputQueue.isEmpty())
				log.trace("Probably, pipeline stage#" + stageLabel() +
						" will be held because the next stage is not yet ready to absorb a new input");
			outputQueue.put(item);
		}
		return item;
	}

	protected void setStageIndex(int i) {
		stageIndex = i;
	}

	private String stageLabel() {
		return stageIndex == null ? "unknown" : stageIndex.toString();
	}

}
