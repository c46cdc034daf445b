/*
 * Builds the ControllerInterface that callers use for one device. A Controller for the device name
 * is wrapped in a ControllerMediator, and that mediator becomes the invocation handler of a Guava
 * dynamic proxy, so every interface call passes through it.
 */
package com.torlelin.image.agent.controller;

import com.torlelin.image.ControllerInterface;
import com.torlelin.image.agent.Controller;
import com.torlelin.image.agent.controller.listener.DeviceEventListener;
import com.torlelin.logging.LoggerFactory2;
import com.google.common.reflect.Reflection;

import org.apache.log4j.Logger;

public class ControllerFactory {

    private static Logger _log = LoggerFactory2.getLogger(Controller.class);

    private static DeviceEventListener registry = new DeviceEventListener();

    public static ControllerInterface createController(String deviceName) {
        // The null check sits outside the try, so a null name reaches the caller as a plain
        // IllegalArgumentException rather than being wrapped.
        if (deviceName == null)
            throw new IllegalArgumentException();
        try {
            Controller controller = new Controller(deviceName);
            ControllerMediator mediator = new ControllerMediator(controller);
            ControllerInterface controllerInterface = Reflection.newProxy(ControllerInterface.class, mediator);
            _log.info("Created controller proxy " + controllerInterface);
            return controllerInterface;
        } catch (Exception e) {
            String message = "Failed to initialize controller dynamic proxy";
            _log.error(message, e);
            throw new RuntimeException(message, e);
        }
    }
}
