/*
 * Creates the controller wrapper that CommandFactoryImpl hands to every command; if it cannot be
 * built, the failure is logged and raised as an unknown-error exception.
 */
package com.torlelin.image.agent.appium.backend.commands;

import com.torlelin.image.ControllerInterface;
import com.torlelin.image.agent.appium.backend.errors.STAppiumException;

import java.lang.reflect.Proxy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps a controller in a dynamic proxy that routes every call through {@link ControllerInvocationHandler}.
 */
public class ControllerProxy {

    static Logger log = LoggerFactory.getLogger(ControllerProxy.class);

    public static ControllerInterface createProxy(ControllerInterface controller) {
        try {
            // The proxy exposes only ControllerInterface, so callers cannot cast it back to the
            // concrete controller class; it is defined in the controller's own class loader.
            return (ControllerInterface) Proxy.newProxyInstance(
                    controller.getClass().getClassLoader(),
                    new Class[]{ControllerInterface.class},
                    new ControllerInvocationHandler(controller));
        } catch (Exception e) {

            String msg = "Failed to initialize controller dynamic proxy";
            log.error(msg, e);
            throw STAppiumException.newUnknownErrorException(msg, e);
        }
    }
}
