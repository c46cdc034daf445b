package com.torlelin.utils.lifecycle;

/**
 * A holder of resources (streams, sockets) that release() frees for good.
 */
public interface Stoppable {
	void release();
}
