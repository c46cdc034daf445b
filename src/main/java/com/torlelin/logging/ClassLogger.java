/*
 * Logger bound to one class that decides each level from the shared enable and disable sets. The
 * constructor fills one table with simple names reached from the class and another with its
 * package name. resolveLevelState checks the class names first, then the package. withTag and
 * withTagValue return a TaggedLogger that layers tag rules on top of this logger.
 */
package com.torlelin.logging;

import org.apache.log4j.Logger;

/**
 * ClassLogger represents a logger object mapped to a particular class.
 */
class ClassLogger extends LoggerBase {
	private LevelSetTable classTree = new LevelSetTable(this);
	private LevelSetTable packageTree = new LevelSetTable(this);
	private Logger log4jLogger;

	protected ClassLogger(Class<?> clazz) {
		this.log4jLogger = Logger.getLogger(clazz);

		this.addClassHierarchy(clazz, true, true);
		this.packageTree.add(clazz.getPackage().getName());
	}

	@Override
	public LoggerBase withTag(String tag) {
		return new TaggedLogger(this, tag);
	}

	@Override
	public LoggerBase withTagValue(Object tagValue) {
		return new TaggedLogger(this, tagValue);
	}

	private void addClassHierarchy(Class<?> clazz, boolean includeInnerClasses, boolean includeOwners) {
		if (clazz == null || clazz.equals(Object.class)) {
			return;
		}

		// Ends the recursion: a name already in the table means that branch was walked, which also
		// stops loops between inner and enclosing classes. Names are simple names, so a same-named
		// class from another package also counts as seen.
		if (this.classTree.containsLowestLevel(clazz.getSimpleName())) {
			return;
		}

		this.classTree.add(clazz.getSimpleName());


		if (includeInnerClasses) {
			// Add all inner classes, e.g A$B
			addClasses(clazz.getClasses());
			addClasses(clazz.getDeclaredClasses());
		}

		if (includeOwners) {
			// Add the declaring, enclosing and super classes
			addClassHierarchy(clazz.getDeclaringClass(), false, true);
			addClassHierarchy(clazz.getEnclosingClass(), false, true);
			addClassHierarchy(clazz.getSuperclass(), false, true);
		}
	}

	private void addClasses(Class<?>[] classes) {
		if (classes == null) {
			return;
		}

		for (Class<?> subclass : classes) {
			// Inner classes recurse into their own inner classes but never climb back to owners,
			// so sibling types are not pulled in.
			addClassHierarchy(subclass, true, false);
		}
	}

	@Override
	protected boolean isLevelEnabled(int level) {
		return resolveLevelState(level) == LoggingState.LOGGING_ENABLED;
	}

	protected LoggingState resolveLevelState(int level) {
		LoggingState classState = resolveState(enabledClasses, disabledClasses, this.classTree.get(level));
		// A disable match on any class name wins over a package enable. An enable at either level
		// is enough only after both checks have passed.
		if (classState == LoggingState.LOGGING_FORBIDDEN) {
			return LoggingState.LOGGING_FORBIDDEN;
		}

		LoggingState packageState = resolveState(enabledPackages, disabledPackages, this.packageTree.get(level));
		if (packageState == LoggingState.LOGGING_FORBIDDEN) {
			return LoggingState.LOGGING_FORBIDDEN;
		}

		if (classState == LoggingState.LOGGING_ENABLED || packageState == LoggingState.LOGGING_ENABLED) {
			return LoggingState.LOGGING_ENABLED;
		}

		return LoggingState.LOGGING_DONT_KNOW;
	}

	@Override
	protected Logger getLog4jLogger() {
		return this.log4jLogger;
	}
}
