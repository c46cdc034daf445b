package com.torlelin.image.agent.appiphone;

/**
 * Run in the background when input finds no socket to the instrumentation: tries to connect to
 * the instrumentation of the application now in front.
 */
final class TryInstrumentationTask implements Runnable {
	private final IosInjector injector;

	TryInstrumentationTask(IosInjector injector) {
		this.injector = injector;
	}

	@Override
	public void run() {
		injector.tryReconnectToFrontApp();
	}
}
