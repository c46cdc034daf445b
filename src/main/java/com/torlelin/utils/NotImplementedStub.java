/*
 * Its default method always throws an InternalException naming the class and method, so it fits
 * any return type.
 */
package com.torlelin.utils;

import com.torlelin.image.agent.InternalException;

public interface NotImplementedStub {
	default <T> T notImplemented(String methodName) {
		throw new InternalException(null, "Method " + getClass().getSimpleName() + "." + methodName + " is not yet implemented", "INTERNAL_ERROR");
	}
}
