/*
 * Builds ready-to-run commands from a CommandName. It enforces the session rule, instantiates the
 * command class reflectively, and injects the proxied controller, detected device type, current
 * session and its settings, parameters, command name, itself and the optional reporter. The
 * factory also keeps per-session state (session, report title, context type and web URL), which
 * commands can reach through the factory reference they receive. The device OS is read once at
 * construction, so every command from one factory shares the same device type.
 */
package com.torlelin.image.agent.appium.backend.commands;

import com.torlelin.device.DeviceType;
import com.torlelin.image.ControllerInterface;
import com.torlelin.image.agent.appium.backend.commands.session.CreateSessionCommand;
import com.torlelin.image.agent.appium.backend.errors.STAppiumException;
import com.torlelin.image.agent.appium.backend.session.SessionState;
import com.google.common.collect.ImmutableMap;

import java.lang.reflect.Constructor;
import java.util.Objects;
import java.util.Optional;

public class CommandFactoryImpl implements CommandFactory {
    /**
     * Null until setSession is called. reset clears it again, after which only session-creating
     * commands can be built.
     */
    private SessionState session = null;
    private final ControllerInterface mController;
    private DeviceType deviceType;
    private Optional<CommandReporter> mOptCommandReporter = Optional.empty();
    private String reportTitle = null;
    private ContextType contextType = null;
    private String webUrl = null;

    /**
     * The constructor queries the device immediately, so creation fails if the OS property cannot
     * be read.
     */
    public static CommandFactory create(ControllerInterface controller) {
        return new CommandFactoryImpl(controller);
    }

    /**
     * Reads the text of the device.os property; a null or blank value throws unknown-error. A
     * case-insensitive match on android gives ANDROID and any other value gives IOS: 'Android'
     * yields ANDROID, while 'iOS' yields IOS.
     */
    private void detectDeviceOs() {
        Object device_os = mController.getDeviceProperty("device.os").get("text");
        if (device_os == null || device_os.toString().trim().isEmpty())
            throw STAppiumException.newUnknownErrorException("Failed to retrieve 'device.os' property from device. Device might be not locked");

        deviceType = "android".equalsIgnoreCase(Objects.toString(device_os, "android")) ? DeviceType.ANDROID : DeviceType.IOS;
    }

    private CommandFactoryImpl(ControllerInterface mController) {
        // Every command receives this proxied controller, so each controller call goes through
        // ControllerProxy.invoke. Reports start hidden.
        this.mController = ControllerProxy.createProxy(mController);
        this.mController.setShowReport(false);
        detectDeviceOs();
    }

    @Override
    public void setCommandReporter(CommandReporter mCommandReporter) {
        this.mOptCommandReporter = Optional.ofNullable(mCommandReporter);
    }

    @Override
    public Command2 createCommand(CommandName ecmd, ImmutableMap<String, Object> params) {
        if (ecmd == null) throw STAppiumException.newUnknownErrorException("Factory cannot create appium-command, ecmd is null");
        // Without a session, only CreateSessionCommand or its subclasses may be created; anything
        // else throws no-such-session.
        if (session == null && !CreateSessionCommand.class.isAssignableFrom(ecmd.commandClass)) {
            throw STAppiumException.newNoSuchSessionExceptionException();
        }

        Constructor<?>[] constructors = ecmd.commandClass.getConstructors();
        Command2 rc = null;
        try {
            // Calls the first public constructor with no arguments and expects a BaseCommand. A
            // constructor that fails or needs arguments, a class with no public constructor, or a
            // class that is not a BaseCommand all end in unknown-error.
            rc = BaseCommand.class.cast(constructors[0].newInstance());
        } catch (Exception e) {
            throw STAppiumException.newUnknownErrorException("invoking the c'tor of " + ecmd.driverCommandName + " with parameters=" + params.toString());
        }

        // Each command is wired from the factory's current state at creation time. Settings are
        // null while there is no session.
        BaseCommand cmd = (BaseCommand) rc;
        cmd.setController(mController);
        cmd.setDeviceType(deviceType);
        cmd.setSession(session);
        cmd.setSettings(session == null ? null : session.getSettings());
        cmd.setParams(params);
        cmd.setCommandType(ecmd);
        cmd.setCommandFactory(this);
        cmd.setCommandReporter(mOptCommandReporter);
        return rc;
    }

    @Override
    public Command2 createCommand(CommandName ecmd) {
        // Delegates to the two-argument form with an empty parameter map.
        return createCommand(ecmd, ImmutableMap.of());
    }

    @Override
    public void reset() {
        this.session = null;
    }

    @Override
    public void setSession(SessionState session) {
        this.session = session;
    }

    @Override
    public String getReportTitle() {
        return reportTitle;
    }

    @Override
    public void setReportTitle(String reportTitle) {
        this.reportTitle = reportTitle;
    }

    @Override
    public ContextType getContextType() {
        return contextType;
    }

    @Override
    public void setContextType(ContextType contextType) {
        this.contextType = contextType;
    }

    @Override
    public String getWebUrl() {
        return webUrl;
    }

    @Override
    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }

    @Override
    public boolean isAndroid() {
        return deviceType == DeviceType.ANDROID;
    }
}
