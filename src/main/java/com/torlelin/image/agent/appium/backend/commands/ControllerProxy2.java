/*
 * Base for dynamic proxies over a ControllerInterface. newProxy builds a proxy for that interface
 * whose calls go to a subclass's invoke, and invokeMethod forwards them to the wrapped controller.
 * The constructor indexes the controller class's declared methods by name. Dispatch picks the
 * first overload whose parameter count matches the call, so overloads that differ only in
 * parameter types are not told apart.
 */
package com.torlelin.image.agent.appium.backend.commands;

import com.torlelin.image.ControllerInterface;
import com.google.common.collect.Lists;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class ControllerProxy2 implements InvocationHandler {
    protected ControllerInterface mController;
    protected final Map<String, List<Method>> methodsByName = new ConcurrentHashMap<>();

    protected static ControllerInterface newProxy(ControllerInterface mController, InvocationHandler h) {
        return (ControllerInterface) Proxy.newProxyInstance(
                mController.getClass().getClassLoader(),
                new Class[]{ControllerInterface.class}, h);
    }

    protected ControllerProxy2(ControllerInterface mController) {
        this.mController = mController;
        // getDeclaredMethods sees only methods declared on the concrete class, so an inherited
        // method is not indexed and calling it ends in the not-found error.
        Method[] methods = mController.getClass().getDeclaredMethods();
        // merge gathers same-name overloads: the first stores a singleton list, and each later one
        // is copied with the earlier ones into a new mutable list.
        Arrays.stream(methods).forEach(m -> methodsByName.merge(m.getName(),
                Collections.singletonList(m),
                (old, add) -> {
                    List<Method> result = Lists.newArrayList(old);
                    result.addAll(add);
                    return result;
                }));
    }

    protected Object invokeMethod(Method method, Object[] args) throws InvocationTargetException {
        try {
            List<Method> byName = methodsByName.get(method.getName());
            // Reflection passes null args for a call with no arguments, so null counts as zero
            // parameters.
            int parametersCount = args == null ? 0 : args.length;
            if (byName == null) {
                throw methodNotFound(method, parametersCount);
            }
            Method willInvoke = byName.stream().filter(m -> m.getParameterCount() == parametersCount)
                    .findFirst()
                    .orElseThrow(() -> methodNotFound(method, parametersCount));
            return willInvoke.invoke(mController, args);
        } catch (Throwable e) {
            // rethrow throws the caught throwable unchanged, including the
            // InvocationTargetException from invoke; its return value is never used.
            throw rethrow(e);
        }
    }

    private static Exception methodNotFound(Method method, int parametersCount) {
        return new IllegalStateException("Can not find method " + method.getName() +
                " with " + parametersCount + " arguments");
    }

    // Throws any throwable, checked or not, without declaring it.
    @SuppressWarnings({"unchecked", "RedundantCast"})
    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
        throw (T) x;
    }
}
