/*
 * Three-way verdict for one level: a disable match, an enable match, or neither.
 */
package com.torlelin.logging;

enum LoggingState {
	LOGGING_FORBIDDEN, LOGGING_ENABLED, LOGGING_DONT_KNOW
}
