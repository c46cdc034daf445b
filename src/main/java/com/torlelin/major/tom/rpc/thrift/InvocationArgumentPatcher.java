/*
 * Lets InvocationDispatch leave some arguments' types out of method matching, then rewrite the
 * arguments for the method it chose.
 */
package com.torlelin.major.tom.rpc.thrift;

import java.lang.reflect.Method;

public interface InvocationArgumentPatcher {
	Object[] patchArgs(Method m, Object[] args);
	boolean shouldPatchArgument(Object arg);
}
