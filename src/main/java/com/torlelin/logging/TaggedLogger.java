/*
 * Adds tags to a ClassLogger and logs through that logger's log4j logger. A level passes only when
 * neither the class and package rules nor the tag rules forbid it, and at least one of them
 * enables it.
 */
package com.torlelin.logging;

import org.apache.log4j.Logger;

class TaggedLogger extends LoggerBase {
	private ClassLogger parentLogger;
	private LevelSetTable tagTree;

	protected TaggedLogger(ClassLogger parentLogger, Object tagValue) {
		this(parentLogger, tagValue.toString());
	}

	protected TaggedLogger(ClassLogger parentLogger, String tag) {
		this.parentLogger = parentLogger;

		this.tagTree = new LevelSetTable(this);
		// withTag changes this instance and returns it, so chained tag calls all collect in the
		// same tag table.
		this.withTag(tag);
	}

	@Override
	public LoggerBase withTag(String tag) {
		this.tagTree.add(tag);
		return this;
	}

	@Override
	public LoggerBase withTagValue(Object tagValue) {
		return this.withTag(tagValue.toString());
	}

	@Override
	protected boolean isLevelEnabled(int level) {
		LoggingState classState = this.parentLogger.resolveLevelState(level);
		if (classState == LoggingState.LOGGING_FORBIDDEN) {
			return false;
		}

		LoggingState tagState = resolveState(enabledTags, disabledTags, this.tagTree.get(level));
		if (tagState == LoggingState.LOGGING_FORBIDDEN) {
			return false;
		}

		// If not forbidden, return only if at least one of the previous stages had explicitly enabled that here
		return classState == LoggingState.LOGGING_ENABLED || tagState == LoggingState.LOGGING_ENABLED;
	}

	@Override
	protected Logger getLog4jLogger() {
		return this.parentLogger.getLog4jLogger();
	}
}
