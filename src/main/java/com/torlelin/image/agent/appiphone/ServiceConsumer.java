package com.torlelin.image.agent.appiphone;

/**
 * A call on an agent's service client that returns nothing and may fail with any exception.
 */
@FunctionalInterface
interface ServiceConsumer<S> {
	void accept(S service) throws Exception;
}
