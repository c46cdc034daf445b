package com.torlelin.logging;

import java.util.function.Supplier;

import org.apache.log4j.Level;

/**
 * The program's logger. Instances come from the factory set by {@link #configure(Class)}
 * ({@link DefaultLoggerFactory}, backed by log4j, until then). A message given as a supplier is
 * only built when its level is enabled.
 */
public abstract class AppLogger {
	private static volatile AppLoggerFactory factory = new DefaultLoggerFactory();

	/**
	 * Makes the given factory class the source of all loggers obtained from now on.
	 */
	public static void configure(Class<? extends AppLoggerFactory> factoryClass) {
		try {
			factory = factoryClass.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("Cannot create logger factory " + factoryClass.getName(), e);
		}
	}

	public static AppLogger getLogger(Class<?> clazz) {
		return factory.getLogger(clazz);
	}

	public static AppLogger getLogger(String name) {
		return factory.getLogger(name);
	}

	public static AppLogger forClass(Class<?> clazz) {
		return getLogger(clazz);
	}

	/**
	 * A logger that writes to this one, each message preceded by "[tag] ", so the lines of one
	 * topic can be picked out.
	 */
	public AppLogger withTag(String tag) {
		AppLogger target = this;
		return new AppLogger() {
			@Override
			public boolean isEnabledFor(Level level) {
				return target.isEnabledFor(level);
			}

			@Override
			protected void write(Level level, Object message, Throwable t) {
				target.write(level, "[" + tag + "] " + message, t);
			}
		};
	}

	public abstract boolean isEnabledFor(Level level);

	protected abstract void write(Level level, Object message, Throwable t);

	private void lazy(Level level, Supplier<?> message, Throwable t) {
		if (isEnabledFor(level)) {
			write(level, message.get(), t);
		}
	}

	/**
	 * The parts are written one after the other as one message. A Throwable that comes first or
	 * last is the cause, and is not part of the text.
	 */
	private void joined(Level level, Object[] parts) {
		if (!isEnabledFor(level)) {
			return;
		}
		int from = 0;
		int to = parts.length;
		Throwable cause = null;
		if (to > 0 && parts[0] instanceof Throwable) {
			cause = (Throwable) parts[from++];
		} else if (to > 0 && parts[to - 1] instanceof Throwable) {
			cause = (Throwable) parts[--to];
		}
		StringBuilder text = new StringBuilder();
		for (int i = from; i < to; i++) {
			text.append(parts[i]);
		}
		write(level, text.toString(), cause);
	}

	public boolean isTraceEnabled() {
		return isEnabledFor(Level.TRACE);
	}

	public boolean isDebugEnabled() {
		return isEnabledFor(Level.DEBUG);
	}

	public boolean isInfoEnabled() {
		return isEnabledFor(Level.INFO);
	}

	// Plain messages

	public void trace(Object message) {
		write(Level.TRACE, message, null);
	}

	public void trace(Object message, Throwable t) {
		write(Level.TRACE, message, t);
	}

	public void debug(Object message) {
		write(Level.DEBUG, message, null);
	}

	public void debug(Object message, Throwable t) {
		write(Level.DEBUG, message, t);
	}

	public void info(Object message) {
		write(Level.INFO, message, null);
	}

	public void info(Object message, Throwable t) {
		write(Level.INFO, message, t);
	}

	public void warn(Object message) {
		write(Level.WARN, message, null);
	}

	public void warn(Object message, Throwable t) {
		write(Level.WARN, message, t);
	}

	public void error(Object message) {
		write(Level.ERROR, message, null);
	}

	public void error(Object message, Throwable t) {
		write(Level.ERROR, message, t);
	}

	public void fatal(Object message) {
		write(Level.FATAL, message, null);
	}

	public void fatal(Object message, Throwable t) {
		write(Level.FATAL, message, t);
	}

	// Messages in parts

	public void trace(Object... parts) {
		joined(Level.TRACE, parts);
	}

	public void debug(Object... parts) {
		joined(Level.DEBUG, parts);
	}

	public void info(Object... parts) {
		joined(Level.INFO, parts);
	}

	public void warn(Object... parts) {
		joined(Level.WARN, parts);
	}

	public void error(Object... parts) {
		joined(Level.ERROR, parts);
	}

	// Messages built only when their level is enabled

	public void trace(Supplier<?> message) {
		lazy(Level.TRACE, message, null);
	}

	public void trace(Supplier<?> message, Throwable t) {
		lazy(Level.TRACE, message, t);
	}

	public void debug(Supplier<?> message) {
		lazy(Level.DEBUG, message, null);
	}

	public void debug(Supplier<?> message, Throwable t) {
		lazy(Level.DEBUG, message, t);
	}

	public void info(Supplier<?> message) {
		lazy(Level.INFO, message, null);
	}

	public void info(Supplier<?> message, Throwable t) {
		lazy(Level.INFO, message, t);
	}

	public void warn(Supplier<?> message) {
		lazy(Level.WARN, message, null);
	}

	public void warn(Supplier<?> message, Throwable t) {
		lazy(Level.WARN, message, t);
	}

	public void error(Supplier<?> message) {
		lazy(Level.ERROR, message, null);
	}

	public void error(Supplier<?> message, Throwable t) {
		lazy(Level.ERROR, message, t);
	}

	public void fatal(Supplier<?> message) {
		lazy(Level.FATAL, message, null);
	}

	public void fatal(Supplier<?> message, Throwable t) {
		lazy(Level.FATAL, message, t);
	}

	// The same, under the other names that callers use

	public void traceLazy(Supplier<?> message) {
		trace(message);
	}

	public void lazyTrace(Supplier<?> message) {
		trace(message);
	}

	public void debugLazy(Supplier<?> message) {
		debug(message);
	}

	public void debugLazy(Supplier<?> message, Throwable t) {
		debug(message, t);
	}

	public void lazyDebug(Supplier<?> message) {
		debug(message);
	}

	public void debugLazily(Supplier<?> message) {
		debug(message);
	}

	public void logDebug(Supplier<?> message) {
		debug(message);
	}

	public void d(Supplier<?> message) {
		debug(message);
	}

	public void d(Supplier<?> message, Throwable t) {
		debug(message, t);
	}

	public void infoLazy(Supplier<?> message) {
		info(message);
	}

	/**
	 * Something worth noting that needs no action; log4j has no such level, so it is written as info.
	 */
	public void notice(Supplier<?> message) {
		info(message);
	}

	public void warnLazy(Supplier<?> message) {
		warn(message);
	}

	public void warnLazy(Supplier<?> message, Throwable t) {
		warn(message, t);
	}

	public void warnLazily(Supplier<?> message) {
		warn(message);
	}

	public void logWarning(Supplier<?> message) {
		warn(message);
	}

	public void warning(Supplier<?> message) {
		warn(message);
	}

	public void warningWithCause(Supplier<?> message, Throwable t) {
		warn(message, t);
	}

	/**
	 * A warning that needs no cause.
	 */
	public void f(Supplier<?> message) {
		warn(message);
	}

	/**
	 * An unexpected state worth a warning.
	 */
	public void log(Supplier<?> message) {
		warn(message);
	}

	public void errorLazy(Supplier<?> message) {
		error(message);
	}

	public void errorLazy(Supplier<?> message, Throwable t) {
		error(message, t);
	}

	public void logError(Supplier<?> message) {
		error(message);
	}

	public void logError(Supplier<?> message, Throwable t) {
		error(message, t);
	}

	public void errorWithCause(Supplier<?> message, Throwable t) {
		error(message, t);
	}

	public void severe(Supplier<?> message) {
		error(message);
	}

	public void severe(Supplier<?> message, Throwable t) {
		error(message, t);
	}

	public void e(Supplier<?> message) {
		error(message);
	}

	public void e(Supplier<?> message, Throwable t) {
		error(message, t);
	}
}
