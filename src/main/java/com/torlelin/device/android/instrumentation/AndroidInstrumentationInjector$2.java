package com.torlelin.device.android.instrumentation;

import java.util.concurrent.Future;

/**
 * Cancels a response read that outlived its command's wait, interrupting the blocked reader, so
 * the late line is not taken as the response of the next command.
 */
class AndroidInstrumentationInjector$2 implements Runnable {
	final InstrumentationConnection connection;
	final Future<?> future;

	AndroidInstrumentationInjector$2(InstrumentationConnection connection, Future<?> future) {
		this.connection = connection;
		this.future = future;
	}

	@Override
	public void run() {
		this.future.cancel(true);
	}
}
