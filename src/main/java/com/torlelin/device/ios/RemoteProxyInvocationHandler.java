/*
 * Forwards each proxied call to a RemoteIosXcAutomation2 target by reflection and unwraps
 * InvocationTargetException, so callers see the target's own exception. When that exception is an
 * InternalException whose message begins with "paltielX is not alive on", the target is marked
 * stopped before the exception is rethrown.
 */
package com.torlelin.device.ios;

import com.torlelin.image.agent.InternalException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

public class RemoteProxyInvocationHandler implements InvocationHandler {
    protected static final Logger _log = Logger.getLogger(RemoteProxyInvocationHandler.class);
    private final RemoteIosXcAutomation2 target;

    public RemoteProxyInvocationHandler(RemoteIosXcAutomation2 remoteIosXcAutomation) {
        target = remoteIosXcAutomation;
    }

    /**
     * The override declares no checked exceptions, so SneakyThrows lets the Throwable cause be
     * rethrown unchanged.
     */
    @Override
    @SneakyThrows
    public Object invoke(Object proxy, Method method, Object[] args) {
        try {
            _log.trace("invoking method " + method + " on remoteIosXcAutomationProxy");
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            _log.error("Failed to invoke method on remoteIosXcAutomationProxy", e);
            if (e.getCause() != null) {
                if (e.getCause() instanceof InternalException) {
                    final InternalException internalException = (InternalException) e.getCause();
                    if (internalException.getMessage() != null && internalException.getMessage().startsWith("paltielX is not alive on")) {
                        target.markStopped();
                    }
                }
                throw e.getCause();
            }
            // Reached only when the wrapper has no cause; the wrapper itself is rethrown.
            throw e;
        }
    }
}
