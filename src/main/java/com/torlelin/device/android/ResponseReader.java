/*
 * Runs on the keyboard client's pool and reads one reply line from the client's shared reader into
 * the holder. Whether the read succeeds or throws, the finally block clears running and resumes
 * the Waiter, so the sending thread stops waiting as soon as the read ends.
 */
package com.torlelin.device.android;

import com.torlelin.common.timing.StopWatch;
import com.torlelin.utils.StringHolder;
import com.torlelin.utils.Waiter;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

class ResponseReader implements Runnable {
	final KeyboardSocketClient outer;
	final StringHolder response;
	final AtomicBoolean running;
	final Waiter wait;

	 ResponseReader(KeyboardSocketClient outer, StringHolder response,
			 AtomicBoolean running, Waiter wait) {
		super();
		this.outer = outer;
		this.response = response;
		this.running = running;
		this.wait = wait;
	}

	public void run() {
		StopWatch counter = new StopWatch(KeyboardSocketClient._log);
		counter.start();
		try {
			String readLine = outer.reader.readLine();
			response.set(readLine);
		} catch (IOException e) {
			KeyboardSocketClient._log.error("instrumentation reader exception", e);
		} finally {
			try {
				running.set(false);
				wait.resume();
				counter.logElapsed("Task has worked %dms");
			} catch (Throwable e) {
				
			}
		}
	}
}
