/*
 * Argument patcher that changes nothing: patchArgs returns the same array it gets, and
 * shouldPatchArgument never marks an argument.
 */
package com.torlelin.major.tom.rpc;

import com.torlelin.major.tom.rpc.thrift.InvocationArgumentPatcher;

import java.lang.reflect.Method;

final class DefaultArgumentPatcher implements InvocationArgumentPatcher {
	@Override
	public Object[] patchArgs(Method method, Object[] args) {
		return args;
	}

	@Override
	public boolean shouldPatchArgument(Object arg) {
		return false;
	}
}
