package com.torlelin.logging.util;

/**
 * Gives a log message only when it is asked for, so that a costly message is built only when it
 * is really written.
 */
public interface MessageSupplier {

	String getMessage();
}
