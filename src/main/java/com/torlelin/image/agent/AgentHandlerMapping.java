/*
 * XML-RPC handler mapping that keeps the library's usual handler-method rules but drops any method
 * marked with HandlerExclusion, so such public methods cannot be called remotely.
 */
package com.torlelin.image.agent;

import java.lang.reflect.Method;

import org.apache.xmlrpc.server.PropertyHandlerMapping;

final class AgentHandlerMapping extends PropertyHandlerMapping
{
    AgentHandlerMapping(final AgentServer agentServer) {
        super();
    }
    
    @Override
    protected final boolean isHandlerMethod(final Method method) {
        return !method.isAnnotationPresent(HandlerExclusion.class) && super.isHandlerMethod(method);
    }
}
