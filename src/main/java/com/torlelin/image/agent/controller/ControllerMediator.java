/*
 * Routes every call made on the controller proxy. The mediator answers Object's toString, hashCode
 * and equals itself. Any other call first goes through the controller's stop check and is then
 * matched to a controller method by name, argument count and parameter types. If the registry
 * holds a handler for it and the device is not a known remote one, a new handler runs the command;
 * otherwise the controller method is invoked by reflection. Exceptions thrown by the target are
 * unwrapped so the caller sees the original.
 */
package com.torlelin.image.agent.controller;

import com.torlelin.device.Device;
import com.torlelin.device.adb.DeviceManager;
import com.torlelin.image.agent.CommandStatus;
import com.torlelin.image.agent.Controller;
import com.torlelin.image.agent.controller.wrapper.CommandHandler;
import com.torlelin.image.agent.controller.wrapper.CommandsRegistry;
import com.torlelin.logging.LoggerFactory2;
import com.torlelin.utils.DontObfuscate;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

import lombok.SneakyThrows;
import org.apache.log4j.Logger;

/**
 * Handle invocations of control interface methods If method is configured in
 * CommandsRegistry then CommandHandler is called to invoke method otherwise
 * Controller method is called instead.
 */
@DontObfuscate
public class ControllerMediator implements InvocationHandler {

    private static Logger log = LoggerFactory2.getLogger(ControllerMediator.class);
    private Controller controller;

    ControllerMediator(Controller controller) {
        if (controller == null)
            throw new IllegalArgumentException(
                    "controller can not be null");
        this.controller = controller;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (other == null || getClass() != other.getClass())
            return false;

        ControllerMediator mediator = (ControllerMediator) other;

        // Equality and hashCode both delegate to the wrapped controller, which keeps them
        // consistent with each other.
        return controller.equals(mediator.controller);
    }

    @Override
    public int hashCode() {
        return controller.hashCode();
    }

    @Override
    public String toString() {
        return "ControllerMediator{" + "controller=" + controller + '}';
    }

    @Override
    @SneakyThrows
    public Object invoke(Object _proxy, Method method, Object[] args) {
        try {
            // The proxy passes null args for methods with no parameters, so the null test picks
            // out the no-argument toString and hashCode.
            if (method.getName().equals("toString") && args == null)
                return toString();
            if (method.getName().equals("hashCode") && args == null)
                return hashCode();
            if (method.getName().equals("equals") && args != null && args.length == 1)
                return equals(args[0] != null && Proxy.isProxyClass(args[0].getClass())
                        ? Proxy.getInvocationHandler(args[0]) : args[0]);

            return handleCommandExecution(method, args);
        } catch (InvocationTargetException e) {
            // Reflective invocation wraps whatever the controller threw. Rethrowing the target
            // exception, which SneakyThrows allows without a throws clause, hands the caller the
            // original exception.
            throw e.getTargetException();
        } catch (RuntimeException e) {
            log.error("RuntimeException during invoke of " + method.getName(), e);
            throw e;
        } catch (Error e) {
            log.error("Error during invoke of " + method.getName(), e);
            throw e;
        } finally {
            log.trace("after method " + method.getName());
        }
    }

    private Object handleCommandExecution(Method method, Object[] args)
            throws IllegalAccessException, InvocationTargetException {
        // Runs before any lookup or dispatch, so every command goes through the stop check first.
        controller.checkStop();

        Method controllerMethod = CommandsRegistry.getInstance()
                .findControllerMethodFor(method.getName(), (args == null ? 0 : args.length),
                        method.getParameterTypes());
        
        // With a handler, a fresh CommandStatus-backed handler executes the arguments; otherwise
        // the matched controller method runs on the wrapped controller.
        if (canDispatch(controllerMethod.getName()))
            return dispatch(method.getName(), args);
        else
            return controllerMethod.invoke(controller, args);
    }

    private Map<String, ?> dispatch(String commandName, Object[] args) {
        CommandHandler handler;
        try {
            // A handler that cannot be created becomes an IllegalStateException naming the
            // command.
            handler = CommandsRegistry.getInstance()
                    .getHandler(commandName, controller, new CommandStatus());
        } catch (Exception e) {
            log.error("Could not create handler for command " + commandName, e);
            throw new IllegalStateException(
                    "Could not create handler for command " + commandName, e);
        }
        return handler.execute(args);
    }

    private boolean canDispatch(String commandName) {
        
        //remote device, use normal controller
        String deviceName = controller.getDeviceName();
        
        // A device whose alias resolves to a remote device always goes to the controller method
        // directly, whatever the registry holds. An unknown alias or a null name falls through to
        // the registry check.
        if (deviceName != null) {
            Device device = DeviceManager.getInstance().findDeviceByAlias(deviceName);
            if (device != null && device.getDeviceInfo().isRemote())
                return false;
        }

        return CommandsRegistry.getInstance()
                .haveHandlerFor(commandName);
    }
}
