/*
 * Wraps a ControllerInterface in a dynamic proxy that the command factory hands to commands. Each
 * proxied call is first announced to the ControllerManager singleton with the method name and
 * stringified arguments, then forwarded to the wrapped controller. Results of methods returning a
 * Map must carry status 'true', or the call fails with unknown-error; accepted maps gain the
 * method name and arguments. Exceptions raised by the target reach callers unwrapped.
 */
package com.torlelin.image.agent.appium.backend.commands;

import com.torlelin.image.ControllerInterface;
import com.torlelin.image.agent.ControllerManager;
import com.torlelin.image.agent.appium.backend.errors.STAppiumException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Proxy for ControllerInterface
 */
public final class ControllerProxy extends ControllerProxy2 {
    private static final Logger _log = LoggerFactory.getLogger(ControllerProxy.class);

    private ControllerProxy(ControllerInterface ctrl) {
        super(ctrl);
    }

    /**
     * Any failure while building the proxy is logged and rethrown as unknown-error, with the cause
     * attached.
     */
    public static ControllerInterface createProxy(ControllerInterface ctrl) {
        try {
            return newProxy(ctrl, new ControllerProxy(ctrl));
        } catch (Exception ex) {
            String msg = "Failed to initialize controller dynamic proxy for appium commands";
            _log.error(msg, ex);
            throw STAppiumException.newUnknownErrorException(msg, ex);
        }
    }

    @Override
    public Object invoke(Object o, Method method, Object[] objects) {
        try {
            try {
                _log.trace("before method " + method.getName());
                ControllerManager cm = ControllerManager.getInstance();
                // A null argument array, as for methods with no parameters, becomes an empty list;
                // null elements become 'null'.
                List<String> objS = new ArrayList<>();
                if (objects != null)
                    objS = Arrays.stream(objects).map(String::valueOf).collect(Collectors.toList());

                cm.executeCommand(mController, mController.getClientID(), method.getName(), objS);
                Object rc = invokeMethod(method, objects);
                return checkResult(method, objects, rc);
            } catch (InvocationTargetException ex) {
                // Unwraps the reflection wrapper so callers see the target's own exception, such
                // as an STAppiumException.
                throw ex.getTargetException();
            } finally {
                _log.trace("after method " + method.getName());
            }
        } catch (Throwable t) {
            // Rethrows checked throwables without wrapping them or declaring them.
            throw sneakyThrow(t);
        }
    }

    /**
     * Checks only Map-returning methods. A null or non-Map result, or a status other than 'true'
     * ignoring case, throws unknown-error carrying methodName and methodArgs. For {status:false,
     * errorMessage:'x'} the message reports status='false' and details x. A Boolean true status
     * passes, because its text is 'true'.
     */
    private static Object checkResult(Method method, Object[] objects, Object rc) {
        if (method != null && Map.class.isAssignableFrom(method.getReturnType())) {
            String methodAndArgs = method.getName() + " args: " + Arrays.toString(objects);
            if (rc == null) {
                throw STAppiumException.newUnknownErrorException("controller result = null, failed to complete: " + methodAndArgs,
                        buildResultMap(method, objects));
            } else if (!Map.class.isAssignableFrom(rc.getClass())) {
                throw STAppiumException.newUnknownErrorException(
                        String.format("controller result type is '%s' is not a Map, failed to complete method = '%s'",
                                rc.getClass().getSimpleName(), methodAndArgs), buildResultMap(method, objects));
            } else {
                Map<String, Object> resultMap = (Map<String,Object>)rc;
                Object status = resultMap.get("status");
                if (status == null || !"true".equalsIgnoreCase(status.toString())) {
                    Object details = resultMap.getOrDefault("errorMessage", "");
                    throw STAppiumException.newUnknownErrorException(
                            String.format("status='%s'. Failed to complete internal method: '%s', details: %s",
                                    String.valueOf(status), methodAndArgs, String.valueOf(details)), buildResultMap(method, objects));
                }

                //build and return result
                resultMap.putAll(buildResultMap(method, objects));
                // The accepted map is changed in place and the same instance is returned.
                // methodName and methodArgs are added, replacing any entries with those keys.
                return rc;
            }
        } else {
            return rc;
        }

    }

    private static Map<String, Object> buildResultMap(Method method, Object[] objects) {
        Map<String, Object> rc = new HashMap<>();
        rc.put("methodName", method.getName());
        rc.put("methodArgs", objects);
        return rc;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
