/*
 * Finds command handlers and Controller methods by name and creates a new handler instance for
 * each request. Setup runs lazily on the first lookup. It subscribes to the event bus, scans
 * classes under the controller package for the HandlerCommand annotation, and maps each declared
 * command name to the class's context-and-status constructor. It also groups the declared methods
 * of Controller by name so that a call can be matched by argument count and types. The two static
 * maps are filled once and then only read. Device-set events start a device service for local
 * devices.
 */
package com.torlelin.image.agent.controller.wrapper;

import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.image.agent.CommandStatus;
import com.torlelin.image.agent.Controller;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.controller.ControllerContext;
import com.torlelin.image.agent.device.DeviceWithInfo;
import com.torlelin.logging.LoggerFactory2;
import com.torlelin.major.tom.GroundControlForDeviceEngine;
import com.torlelin.major.tom.interfaces.DeviceService;
import com.torlelin.utils.DontObfuscate;
import com.torlelin.utils.EventBus2;
import com.google.common.collect.Lists;
import com.google.common.eventbus.Subscribe;
import com.google.common.reflect.ClassPath;
import com.google.common.reflect.ClassPath.ClassInfo;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

@DontObfuscate
public class CommandsRegistry {
    private static final Logger log = LoggerFactory2.getLogger(CommandsRegistry.class);
    private static CommandsRegistry instance = new CommandsRegistry();
    /**
     * Volatile so that the unsynchronized checks in handlersCache and hmethodsCache see the flag.
     * It is set only after both maps are filled.
     */
    private static volatile boolean init = false;

    /**
     * Filled only inside initRegistry and read without locking afterwards.
     */
    private static final Map<String, HandlerInfo> methodNameToInfo = new HashMap<>();
    private static final Map<String, List<Method>> controllerMethods = new HashMap<>();


    public static CommandsRegistry getInstance() {
        return instance;
    }


    /**
     * Synchronized, with a re-check of init, so concurrent first callers run the scan only once.
     */
    private synchronized void initRegistry() {
        if (init) {
            return;
        }
        log.info("CommandsRegistry init");
        // Registering subscribes onDeviceWasSet to device events.
        EventBus2.register(this);
        scanHandlers();
        cacheControllerMethods();
        init = true;
    }

    @Subscribe
    public void  onDeviceWasSet(DeviceWithInfo deviceWithInfo) {
        DeviceInfoImpl deviceInfo = deviceWithInfo.getDeviceInfo();
        // Remote devices are skipped. For a local device, a device service is created for its
        // serial number and initialized with the serial number, name and type.
        if (!deviceInfo.isRemote()) {
            GroundControlForDeviceEngine.getInstance().createServiceForDeviceSn(DeviceService.class, deviceInfo.getSerialNumber()).init(deviceInfo.getSerialNumber(), deviceInfo.getName(), deviceInfo.getDeviceType());
        }
    }

    private void cacheControllerMethods() {
        Method[] declaredMethods = Controller.class.getDeclaredMethods();
        log.info("Init controller wrapper with " + declaredMethods.length + " methods");
        Arrays.stream(declaredMethods).forEach(method -> {
            // Overloads share a name, so merge combines lists. The first method is stored as a
            // singleton list, and a second method with the same name produces a new list holding
            // both, so two overloads of one name give a two-element list.
            controllerMethods.merge(method.getName(), Collections.singletonList(method), (m1, m2) -> {
                ArrayList<Method> mergedList = Lists.newArrayList(m1);
                mergedList.addAll(m2);
                return mergedList;
            });
        });
        log.info("Found controller methods # :" + controllerMethods.size());
    }

    /**
     * Methods are selected by name, then by argument count. Types are compared only when several
     * overloads share that count, and they must equal the declared parameter types exactly, so a
     * subtype or a boxed type does not match.
     */
    public Method findControllerMethodFor(String name, int argc, Class<?>[] types) {
        List<Method> methods = hmethodsCache().get(name);
        if (methods == null) {
            throw new IllegalStateException("Can not find method " + name + " with " + argc + " arguments");
        }
        List<Method> filtered = methods.stream().filter(m -> m.getParameterCount() == argc).collect(Collectors.toList());
        if (filtered.isEmpty()) {
            throw new IllegalStateException("Can not find method " + name + " with " + argc + " arguments");
        } else if (filtered.size() == 1) {
            return filtered.get(0);
        }
        return filtered.stream()
                .filter(m -> Arrays.equals(m.getParameterTypes(), types))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("Can not find method " + name + " with arguments of types: " + Arrays.toString(types)));
    }

    private void scanHandlers() {
        //trying to scan handlers and load metadata
        try {
            // Loads every top-level class under the controller package and its subpackages; nested
            // classes are not included. A class is registered only if it both carries
            // HandlerCommand and extends CommandHandler.
            ClassPath.from(Thread.currentThread().getContextClassLoader())
                    .getTopLevelClassesRecursive("com.torlelin.image.agent.controller")
                    .stream()
                    .map(ClassInfo::load)
                    .filter(aClass -> aClass.isAnnotationPresent(HandlerCommand.class))
                    .filter(CommandHandler.class::isAssignableFrom)
                    .forEach(this::onNewHandlerClass);
        } catch (IOException e) {
            // A failure to read the classpath aborts initialization before init is set, so init
            // stays false.
            throw new InternalException(e, "Could not initiate controller state", "INTERNAL_ERROR");
        }
    }

    private void onNewHandlerClass(Class<?> aClass) {

        HandlerInfo handlerInfo;
        try {
            // A handler needs a public constructor that takes exactly the context and the status,
            // because getHandler invokes it with those two values.
            Constructor<?> constructor = aClass.getConstructor(ControllerContext.class, CommandStatus.class);
            handlerInfo = new HandlerInfo(constructor, aClass);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("Handler without proper constructor detected: " + aClass.getName());
        }

        HandlerCommand annotation = aClass.getAnnotation(HandlerCommand.class);
        // One class may claim several command names. Registering a name that is already taken
        // throws, even when the same class lists the name twice.
        for (String commandName : annotation.commandNames()) {
            HandlerInfo put = methodNameToInfo.put(commandName, handlerInfo);
            if (put != null) {
                throw new RuntimeException("Duplicate registration for command name detected. Command name: " + commandName + ", classes: " + aClass.getName() + ", " + put.handlerClass.getName());
            }
        }
        log.info("Found handler for " + Arrays.toString(annotation.commandNames()));
    }


    private Map<String, HandlerInfo> handlersCache() {
        if (!init) {
            initRegistry();
        }
        return methodNameToInfo;
    }


    private Map<String, List<Method>> hmethodsCache() {
        if (!init) {
            initRegistry();
        }
        return controllerMethods;
    }

    /**
     * Each call builds a new handler instance, so the fields injected by execute belong to that
     * one call's handler.
     */
    public CommandHandler getHandler(String cmdName, ControllerContext context, CommandStatus st) throws IllegalAccessException, InstantiationException, InvocationTargetException {
        HandlerInfo handlerInfo = handlersCache().get(cmdName);
        if (handlerInfo == null) {
            throw new IllegalArgumentException("Could not find handler for command " + cmdName);
        }
        return (CommandHandler) handlerInfo.constructor.newInstance(context, st);
    }

    /**
     * Triggers lazy initialization in the same way as getHandler.
     */
    public boolean haveHandlerFor(String cmdName) {
        return handlersCache().containsKey(cmdName);
    }
}
