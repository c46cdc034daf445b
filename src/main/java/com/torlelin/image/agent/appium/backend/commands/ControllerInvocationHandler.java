/*
 * Dispatches calls made on the controller proxy to the real controller by name and argument count.
 * The constructor indexes the concrete controller's declared methods once. Each call is then
 * reported to the agent registry, resolved against that index and invoked on the wrapped
 * controller. When the resolved method returns a Map, the result must carry a true status before
 * it is returned. Exceptions thrown by the controller are unwrapped so callers such as
 * BaseCommand.execute see them directly.
 */
package com.torlelin.image.agent.appium.backend.commands;

import com.torlelin.image.ControllerInterface;
import com.torlelin.image.agent.AgentRegistry;
import com.torlelin.image.agent.appium.backend.errors.STAppiumException;
import com.google.common.collect.Lists;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

class ControllerInvocationHandler implements InvocationHandler {

    private ControllerInterface controller;
    /**
     * Maps each method name to its overloads, taken from getDeclaredMethods of the concrete class
     * only, so inherited methods are not indexed.
     */
    private final Map<String, List<Method>> methodsByName;

    ControllerInvocationHandler(ControllerInterface controller) {
        this.controller = controller;
        Method[] methods = controller.getClass().getDeclaredMethods();
        methodsByName = new ConcurrentHashMap<>();

        Arrays.stream(methods).forEach(m -> {
            // The first method of a name is stored as an immutable singleton list, and a later one
            // with the same name merges into a new ArrayList; for example, two "foo" overloads
            // become one two-element list.
            List<Method> currentList = methodsByName.merge(m.getName(),
                    Collections.singletonList(m),
                    (a, b) -> {
                        ArrayList<Method> leftList = Lists.newArrayList(a);
                        leftList.addAll(b);
                        return leftList;
                    });
        });
    }

    /**
     * Every call on the proxied controller is routed here: the call is reported, then dispatched to the
     * controller method with the same name and argument count, and its result is validated.
     */
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        try {
            ControllerProxy.log.trace("before method " + method.getName());

            // The call is reported before dispatch, with each argument turned into a string by
            // String.valueOf, so a null argument is reported as "null".
            AgentRegistry.getInstance()
                    .reportCall(controller,
                            controller.getClientID(),
                            method.getName(),
                            args == null
                                    ? new ArrayList<>()
                                    : Arrays.stream(args).map(String::valueOf).collect(Collectors.toList()));

            List<Method> potentialMethods = methodsByName.get(method.getName());
            int argsCount = args == null ? 0 : args.length;

            if (potentialMethods == null) {
                throw new IllegalStateException("Can not find method " + method.getName() + " with " + argsCount + " arguments");
            }
            // Only the parameter count is matched, not the types, so among overloads with equal
            // counts the first in the stored list wins.
            Method resolvedMethod = potentialMethods.stream()
                    .filter(m -> m.getParameterCount() == argsCount)
                    .findFirst()
                    .orElseThrow(() -> new IllegalStateException("Can not find method " + method.getName() + " with " + argsCount + " arguments"));
            return validateResult(resolvedMethod, args, resolvedMethod.invoke(controller, args));
        } catch (InvocationTargetException e) {
            // Rethrows the controller's own exception instead of the reflective wrapper.
            throw e.getTargetException();
        } finally {
            ControllerProxy.log.trace("after method " + method.getName());
        }
    }

    private static Object validateResult(Method method, Object[] args, Object result) {
        // Results of methods that do not return a Map pass through unchecked.
        if (method != null && Map.class.isAssignableFrom(method.getReturnType())) {

            String info =
                    method.getName() + (args == null ? "" : " args: " + Arrays.toString(args));

            if (result == null) {
                throw STAppiumException.newUnknownErrorException("controller result = null, failed to complete: " + info);
            }

            if (!Map.class.isAssignableFrom(result.getClass())) {
                throw STAppiumException.newUnknownErrorException(
                        String.format("controller result type is '%s' is not a Map, failed to complete method = '%s'", result.getClass().getSimpleName(), info));
            }

            String key = "status";
            Map<?, Object> resultMap = (Map<?, Object>) result;
            Object status = resultMap.get(key);
            // The status must read "true" in any case, such as Boolean.TRUE or "TRUE"; a missing
            // status or "false" throws with the map's errorMessage, or with an empty string if
            // that entry is absent.
            if (status == null || !"true".equalsIgnoreCase(status.toString())) {
                Object errorMessage = resultMap.getOrDefault("errorMessage", "");
                throw STAppiumException.newUnknownErrorException(
                        String.format("status='%s'. Failed to complete internal method: '%s', details: %s", String.valueOf(status), info, String.valueOf(errorMessage)));
            }
        }

        return result;
    }
}
