package com.torlelin.device.android.instrumentation;

import com.torlelin.logging.context.LogContext;
import com.torlelin.utils.StringHolder;
import com.torlelin.utils.Waiter;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Reads exactly one response line for a pending command and signals the waiting sender.
 */
class AndroidInstrumentationInjector$1 implements Runnable {
	final StringHolder holder;
	final AtomicBoolean running;
	final Waiter waitHandle;
	final InstrumentationConnection connection;

	AndroidInstrumentationInjector$1(InstrumentationConnection connection,
			StringHolder holder, AtomicBoolean running, Waiter waitHandle) {
		this.connection = connection;
		this.holder = holder;
		this.running = running;
		this.waitHandle = waitHandle;
	}

	@Override
	public void run() {
		LogContext logContext = new LogContext(InstrumentationConnection._log);
		logContext.attach();
		try {
			String str = this.connection.readLine();
			this.holder.set(str);
		} catch (IOException e) {
			// A read failure marks the connection as down, so the next ensureConnected call
			// rebuilds it.
			InstrumentationConnection._log
					.warn("instrumentation reader exception - " + e.getMessage());
			this.connection.markDisconnected();
		} finally {
			// Clearing running before resume() tells the sender that the read has finished. Errors
			// here are swallowed so that the worker thread never dies with an exception.
			try {
				this.running.set(false);
				this.waitHandle.resume();
			} catch (Exception ignored) {
			}
		}
	}
}
