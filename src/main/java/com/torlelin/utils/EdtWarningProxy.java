/*
 * Wraps an object in a dynamic proxy that logs a warning, with a stack trace, whenever one of its
 * methods is called on the Swing event dispatch thread, then forwards the call. Wrapping happens
 * only when the system property is "true"; otherwise the object itself is returned.
 */
package com.torlelin.utils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.swing.SwingUtilities;

import com.torlelin.logging.LoggerFactory2;

import org.apache.log4j.Logger;

import lombok.SneakyThrows;

public class EdtWarningProxy<T> implements InvocationHandler {

	private T target;
	private static Logger _log = LoggerFactory2.of(EdtWarningProxy.class);
	private static final boolean enabled = "true"
			.equals(System.getProperty("enable.long.opeartion.on.ui.detection", "false"));

	public static <T> T newInstance(T o) {
		if (!enabled) {
			return o;
		}
		// The proxy implements only the interfaces the object's class declares directly, so
		// callers must use it through one of those.
		return (T) Proxy.newProxyInstance(o.getClass().getClassLoader(), o.getClass().getInterfaces(),
				new EdtWarningProxy<T>(o));
	}

	private EdtWarningProxy(T o) {
		target = o;
	}

	@Override
	@SneakyThrows
	public Object invoke(Object proxy, Method m, Object[] args) {
		try {
			if (SwingUtilities.isEventDispatchThread()) {
				_log.warn("Performing service call on EDT", new Exception());
			}
			return m.invoke(target, args);
		} catch (InvocationTargetException e) {
			// Unwraps reflection's wrapper so callers see the target's own exception;
			// @SneakyThrows lets it escape undeclared.
			throw e.getTargetException();
		}
	}

}
