/*
 * Contract for answering chosen proxy methods locally: isHooked selects methods, hook supplies the
 * result.
 */
package com.torlelin.major.tom;

import java.lang.reflect.Method;

public interface IObjectMethodsHook
{
    static final String[] HOOKED_METHODS = { "toString", "hashCode", "equals" };

    public boolean isHooked(Method method);

    public Object hook(Method method, Object[] args);
}
