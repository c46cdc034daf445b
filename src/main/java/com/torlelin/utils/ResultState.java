package com.torlelin.utils;

/**
 * How a wait on a running process ended (see {@link ProcessExecution#waitForResult}).
 */
public enum ResultState {
	/** The acceptor took the output read so far. */
	ACCEPTED,
	/** The selected output streams of the process have ended. */
	END_OF_OUTPUT,
	/** The timeout passed with neither of the above. */
	TIMEOUT,
	/** Starting the process or reading its output failed; the result is the exception. */
	EXCEPTION
}
