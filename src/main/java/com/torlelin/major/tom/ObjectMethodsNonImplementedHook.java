/*
 * Rejects the hooked methods on remote proxies: isHooked matches them by name, and hook always
 * throws an InternalException.
 */
package com.torlelin.major.tom;

import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.Funcs;

import java.lang.reflect.Method;

public class ObjectMethodsNonImplementedHook implements IObjectMethodsHook {

    @Override
    public boolean isHooked(Method m) {
        return Funcs.containsAny(m.getName(), false, HOOKED_METHODS);
    }

    @Override
    public Object hook(Method m, Object[] args) {
        throw new InternalException(
                null,
                "Method " + m.getName() + " is not supported for remote invocation via Major Tom",
                "INTERNAL_ERROR");
    }
}
