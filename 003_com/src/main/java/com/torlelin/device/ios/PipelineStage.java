/*
 * Base for one step of a Pipeline, run repeatedly by its own StageThread through process();
 * returning false or throwing ends that stage's loop. Stages pass items through one-slot blocking
 * queues that Pipeline sets up between neighbours, so takeInput waits for the previous stage and
 * emitOutput waits until the next stage has taken its last item.
 */
package com.torlelin.device.ios;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;

import com.torlelin.logging.AppLogger;

abstract class PipelineStage<In, Out> {
	
	private static final AppLogger _log = AppLogger.getLogger(PipelineStage.class);

	/**
	 * Stays null for stage#0, which Pipeline gives no input queue.
	 */
	private BlockingQueue<In> input = null;
	private BlockingQueue<Object> output = null;
	private Pipeline pipeline;
	private Integer index = null;

	public abstract boolean process() throws IOException, InterruptedException;
	
	public int getPriority() {
		return Thread.MAX_PRIORITY / 2;
	}

	@SuppressWarnings("unchecked")
	void setOutput(BlockingQueue<?> queue) {
		output = (BlockingQueue<Object>)queue;
	}
	
	void setInput(BlockingQueue<In> queue) {
		input = queue;
	}
	
	void setPipeline(Pipeline pipeline) {
		this.pipeline = pipeline;
	}
	
	/**
	 * The empty check only adds a log line; take() itself blocks until the previous stage puts an
	 * item or the thread is interrupted by an abort.
	 */
	protected In takeInput() throws InterruptedException {
		 if (input.isEmpty()) {
			 _log.infoLazy(() -> "Probably, pipeline stage#"+describeIndex()+" will be held because its input is not yet ready");
		 }
		 return input.take();
	}
	
	protected Out emitOutput(Out out) throws InterruptedException {
		// The last stage has no output queue, so its result is only returned to the caller.
		if (output == null) {
			return out;
		}
		if (!output.isEmpty()) {
		    _log.infoLazy(() -> "Probably, pipeline stage#"+describeIndex()+" will be held because the next stage is not yet ready to absorb a new input");
		}
		output.put(out);
		return out;
	}
	
	protected void abortPipeline() {
		pipeline.abort(Thread.currentThread());
	}
	
	protected void setIndex(int index) {
	    this.index = index;
	}
	
	private String describeIndex() {
	    return index == null ? "unknown" : index.toString();
	}

}
