package com.torlelin.uiautomator.test.monitor;

import com.torlelin.uiautomator.test.utils.ILogWrapper;

/**
 * Where the agent registers its own implementations of the helpers that battery monitoring uses
 * (see {@link StaUiAutomatorCommonDifferent}); each getter makes a new instance of the registered
 * class, or gives null when none is registered.
 */
public final class ImplReg {
	private static volatile Class<? extends ILogWrapper> logWrapper;
	private static volatile Class<? extends IBuildQuery> buildQuery;
	private static volatile Class<? extends IShellExecutorBattery> shellExecutorBattery;

	private ImplReg() {
	}

	public static void setLogWrapper(Class<? extends ILogWrapper> implementation) {
		logWrapper = implementation;
	}

	public static void setBuildQuery(Class<? extends IBuildQuery> implementation) {
		buildQuery = implementation;
	}

	public static void setShellExecutorBattery(Class<? extends IShellExecutorBattery> implementation) {
		shellExecutorBattery = implementation;
	}

	public static ILogWrapper getLogWrapper() {
		return create(logWrapper);
	}

	public static IBuildQuery getBuildQuery() {
		return create(buildQuery);
	}

	public static IShellExecutorBattery getShellExecutorBattery() {
		return create(shellExecutorBattery);
	}

	private static <T> T create(Class<? extends T> implementation) {
		if (implementation == null) {
			return null;
		}
		try {
			return implementation.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create " + implementation.getName(), e);
		}
	}
}
