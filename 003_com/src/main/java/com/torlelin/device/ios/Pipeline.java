package com.torlelin.device.ios;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import com.torlelin.logging.AppLogger;

/**
 * Each stage runs on its own thread. Neighbouring stages share a one-slot queue, so a producer
 * blocks until the next stage takes its item.
 */
class Pipeline {

	static final AppLogger _log = AppLogger.getLogger(Pipeline.class);
	
	// Stages of the Pipeline
	private List<PipelineStage<?,?>> stages = new ArrayList<PipelineStage<?,?>>();
	private List<Thread> threads = new ArrayList<Thread>();
	
	AtomicBoolean aborted = new AtomicBoolean(false);
	private Semaphore semaphore = new Semaphore(0);

	/**
	 * Stages must be added before start(), which starts the threads created here. Stage#0 gets no
	 * input queue, and the last stage gets no output.
	 */
	@SuppressWarnings("unchecked")
	public <In, Out> void addStage(PipelineStage<In, Out> stage) {
		int index = stages.size();
		stages.add(stage);
		Thread stageThread = new StageThread(this, stage, index);
		stageThread.setName("Pipeline stage#" + index);
		stage.setIndex(index);
		stageThread.setPriority(stage.getPriority());
		threads.add(stageThread);
		stage.setPipeline(this);
		// All stages except the first (stage#0) require an input
		if (index == 0) {
			return;
		}
		// Define a queue between this and the previous stage, allow only 1 item in the queue
		BlockingQueue<?> queue = new ArrayBlockingQueue<In>(1);
		stages.get(index - 1).setOutput(queue);
		stage.setInput((BlockingQueue<In>)(queue));
	}
	
	/**
	 * Stop the pipeline
	 * @param faultyStage The thread of the stage where the failure occurred, or {@code null} if the abort does not originate from a stage
	 */
	public void abort(Thread faultyStage) {
	    if (faultyStage == null) {
	        _log.debug("Pipeline is aborted");
	    }
	    else {
	        _log.debugLazy(() -> "Pipeline is aborted by thread "+faultyStage.getName());
	    }
		aborted.set(true);
		// Terminate other threads that are occupied using the interruption mechanism
		threads.stream().filter(t -> t != faultyStage).forEach(t -> {
			try {
				t.interrupt();
			} catch (Exception e) {}
		});
		// Release the waiting thread
		semaphore.release();
	}

	/**
	 * Start running the pipeline
	 */
	public void start() {
		// Start all helper threads
		threads.forEach(Thread::start);
		
		// The thread that this method is called will be occupied up until the pipeline is aborted 
		try {
			semaphore.acquire();
		} catch (InterruptedException e) {
			_log.info("Pipeline was interrupted", e);
			abort(null);
			Thread.currentThread().interrupt();
		}
	}

}
