/*
 * Builds executable commands from their definitions and gives each one the shared controller,
 * device type, session, parameters, definition and the factory itself. The controller is wrapped
 * in a reporting proxy once, at construction, and the device type is then read through that proxy.
 * The session set here gates creation: until one is set, only the session-starting command can be
 * built, and each command keeps the session that was current when it was created.
 */
package com.torlelin.image.agent.appium.backend.commands;

import com.torlelin.device.DeviceType;
import com.torlelin.image.ControllerInterface;
import com.torlelin.image.agent.appium.backend.commands.session.StartSessionCommand;
import com.torlelin.image.agent.appium.backend.errors.STAppiumException;
import com.torlelin.image.agent.appium.backend.session.Session;
import com.google.common.collect.ImmutableMap;

import java.lang.reflect.Constructor;
import java.util.Objects;

public class CommandFactoryImpl implements CommandFactory {

    public static CommandFactory create(ControllerInterface controller) {
        return new CommandFactoryImpl(controller);
    }

    /**
     * A missing "text" value defaults to "android" and so yields ANDROID; any other text, in any
     * case, yields IOS.
     */
    private void detectDeviceType() {
        this.deviceType = "android".equalsIgnoreCase(Objects.toString(controller.getDeviceProperty("device.os").get("text"), "android")) ?
                DeviceType.ANDROID :
                DeviceType.IOS;
    }

    protected DeviceType deviceType;

    private Session session = null;

    private final ControllerInterface controller;

    private CommandFactoryImpl(ControllerInterface controller) {
        // The proxy must be assigned before detectDeviceType runs, because that method reads
        // this.controller, and its property lookup is then reported like any other controller
        // call.
        this.controller = ControllerProxy.createProxy(controller);
        detectDeviceType();
    }

    @Override
    public Command createCommand(final CommandDefinition edef, ImmutableMap<String, Object> params) {
        if (edef == null) {
            throw STAppiumException.newUnknownErrorException("Factory cannot create appium-command, ecmd is null");
        }

        // StartSessionCommand and its subclasses may be built without a session; any other command
        // requested before setSession throws a no-such-session error.
        if (session == null && !(StartSessionCommand.class.isAssignableFrom(edef.commandClass))) {
            throw STAppiumException.newNoSuchSessionExceptionException();
        }

        Constructor<?>[] constructors = edef.commandClass.getConstructors();

        BaseCommand result = null;
        try {
            // The first public constructor is called with no arguments, so a class whose first
            // constructor needs arguments, has no public constructor, or is not a BaseCommand ends
            // in the catch below.
            result = (BaseCommand) constructors[0].newInstance();
        } catch (Exception e) {
            throw STAppiumException.newUnknownErrorException("invoking the c'tor of " + edef.driverCommandName + " with parameters=" + params.toString());
        }

        result.setController(controller);
        result.setDeviceType(deviceType);
        result.setSession(session);
        result.setParams(params);
        result.setDefinition(edef);
        result.setFactory(this);
        return result;
    }

    @Override
    public Command createCommand(final CommandDefinition edef) {
        return createCommand(edef, ImmutableMap.of());
    }

    @Override
    public void clearSession() {
        session = null;
    }

    @Override
    public void setSession(Session session) {
        this.session = session;
    }

    private String sessionId = null;

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    private CommandListener listener = null;

    @Override
    public CommandListener getListener() {
        return listener;
    }

    @Override
    public void setListener(CommandListener l) {
        listener = l;
    }

    private String clientId = null;

    @Override
    public String getClientId() {
        return clientId;
    }

    @Override
    public void setClientId(String id) {
        clientId = id;
    }

}
