/*
 * Exposes a caller's stack, sent with a call, to code on the same thread while that call runs.
 * wrap stores the stack under the current thread, get reads it, and the entry is removed
 * afterwards, even on failure.
 */
package com.torlelin.major.tom.rpc;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public final class MajorTomCallerInfo {
	private static final Map<Thread, StackTraceElement[]> callerInfos = Collections.synchronizedMap(new HashMap<>());

	public static StackTraceElement[] get() {
		return callerInfos.get(Thread.currentThread());
	}

	static <T> T wrap(StackTraceElement[] info, Supplier<T> action) {
		// With null info, nothing is stored or removed, so get returns whatever an outer wrap on
		// this thread set, or null.
		if (info != null) {
			callerInfos.put(Thread.currentThread(), info);
		}
		try {
			return action.get();
		} finally {
			if (info != null) {
				callerInfos.remove(Thread.currentThread());
			}
		}
	}
}
