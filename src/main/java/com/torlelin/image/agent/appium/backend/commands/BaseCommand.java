/*
 * Base class for commands built by the command factory. The factory injects the controller,
 * session, device type, settings, parameters, command name, factory and reporter through the
 * setters before execute is called. execute runs the subclass's doExecute between two timestamps,
 * turns the outcome into a CommandResult, and passes that result to the optional reporter on every
 * path. Subclasses read their arguments through the typed getters, which delegate to the
 * CommandParams in the shared context. They publish a value through setResult or extractResult.
 */
package com.torlelin.image.agent.appium.backend.commands;

import com.torlelin.device.DeviceType;
import com.torlelin.image.ControllerInterface;
import com.torlelin.image.agent.appium.element.AppElement;
import com.torlelin.image.agent.appium.backend.capabilities.AppiumVersion;
import com.torlelin.image.agent.appium.backend.commands.network.NetworkVirtualizationHelper;
import com.torlelin.image.agent.appium.backend.errors.ErrorCode;
import com.torlelin.image.agent.appium.backend.errors.STAppiumException;
import com.torlelin.image.agent.appium.backend.session.SessionState;

import java.util.Map;
import java.util.Optional;

import org.apache.log4j.Logger;

public abstract class BaseCommand implements Command2 {
    protected static Logger _log = Logger.getLogger(BaseCommand.class);
    protected ControllerInterface mController;
    protected SessionState session;
    protected CommandFactory commandFactory;
    /**
     * Value returned in a successful CommandResult. It stays null unless doExecute calls setResult
     * or extractResult.
     */
    private Object result = null;
    /**
     * Created with the command and handed out by getContext, so the reporter sees the same
     * parameters, command type and timestamps the command used.
     */
    protected final CommandContextImpl context = new CommandContextImpl();
    protected Optional<CommandReporter> mOptCommandReporter = Optional.empty();

    /**
     * Throws not-implemented unless the session's current context is web. The session must already
     * be set.
     */
    protected void requireWebSession() {
        if (!session.getContext().isWeb()) {
            throw STAppiumException.newNotImplementedException(context, session.getContext());
        }
    }

    /**
     * Resets network conditions through the controller only when the session reports it is
     * terminated; otherwise it does nothing.
     */
    protected void refreshIfNeeded() {
        if (session.isTerminated()) {
            NetworkVirtualizationHelper.resetNetworkConditions(mController);
        }
    }

    public void setSettings(AppiumVersion settings) {
        this.context.setSettings(settings);
    }

    /**
     * Copies one entry of a controller result map into the command result. A null map, a null key
     * or an absent key throws unknown-error, while a key present with a null value stores null.
     */
    protected void extractResult(PropertyName key, Map<String, ?> resultMap) {
        if (resultMap == null)
            throw STAppiumException.newUnknownErrorException(String.format("Failed to return result of %s, resultMap = null", this.toString()));

        if (key == null)
            throw STAppiumException.newUnknownErrorException(String.format("Failed to return result of %s, key = null", this.toString()));

        if (!resultMap.containsKey(key.keyName)) {
            throw STAppiumException.newUnknownErrorException(String.format("Failed to return result of %s, key = %s is no present in the resultMap", this.toString(), key.keyName));
        }

        this.result = resultMap.get(key.keyName);
    }

    protected void setResult(Object value) {
        this.result = value;
    }

    public void setDeviceType(DeviceType deviceType) {
        this.context.setDeviceType(deviceType);
    }

    public void setCommandReporter(Optional<CommandReporter> mOptCommandReporter) {
        this.mOptCommandReporter = mOptCommandReporter;
    }

    public void setController(ControllerInterface mController) {
        this.mController = mController;
    }

    public void setCommandType(CommandName commandType) {
        this.context.setCommandType(commandType);
    }

    public void setSession(SessionState session) {
        this.session = session;
    }

    public void setCommandFactory(CommandFactory commandFactory) {
        this.commandFactory = commandFactory;
    }

    protected String getString(String key) {
        return context.getParams().getString(key);
    }

    protected String getFirstString(String... key) {
        return context.getParams().getFirstString(key);
    }

    protected byte[] getByteArray(String key) {
        return context.getParams().getByteArray(key);
    }

    protected Object[] getObjectArray(String key) {
        return context.getParams().getObjectArray(key);
    }

    protected Boolean getBoolean(String key) {
        return context.getParams().getBoolean(key);
    }

    protected int getInt(String key) {
        return context.getParams().getInt(key);
    }

    @SuppressWarnings("unchecked")
    protected Map<String, Object> getMap(String key) {
        return (Map<String, Object>) context.getParams().getMap(key);
    }

    protected <T> T getObject(String key, Class<T> type) {
        return (T) context.getParams().getObject(key, type);
    }

    public void setParams(Map<String, Object> params) {
        context.setParams(new CommandParams(params));
    }

    /**
     * Resolves an element id through the controller and throws no-such-element when the lookup
     * comes back empty.
     */
    protected AppElement findElement(String id) {
        return (AppElement) mController.getById(id).orElseThrow(() -> STAppiumException.newNoSuchElementException(id));
    }

    /**
     * Final template method: record the start time, run doExecute, record the end time, then
     * return success with the stored result. An STAppiumException keeps its own error mapping, and
     * any other exception becomes UNHANDLED_ERROR with its message. On failure the end timestamp
     * is never set and stays -1 for a fresh context.
     */
    @Override
    public final CommandResult execute() {
        CommandResult rc = null;
        try {
            context.setStartTimestamp(System.currentTimeMillis());
            doExecute();
            context.setEndTimestamp(System.currentTimeMillis());
            rc = CommandResult.success(result);
            return rc;
        } catch (STAppiumException e) {
            _log.error(e.getMessage(), e);
            rc = CommandResult.fromException(e);
            return rc;
        } catch (Exception e) {
            _log.error(String.valueOf(e), e);
            rc = CommandResult.ofMessage(ErrorCode.UNHANDLED_ERROR, e.getMessage());
            return rc;
        } finally {
            // Runs after the return value is chosen, so every outcome is reported. An exception
            // thrown here propagates out of execute in place of the result.
            reportResult(rc);
        }
    }

    protected void reportResult(CommandResult rc) {
        // The trailing true asks the reporter to switch controller report display off again after
        // logging this command.
        mOptCommandReporter.ifPresent(r -> r.reportCommand(context, rc, true));
    }

    /**
     * Subclass work. It reads parameters through the getters and must call setResult or
     * extractResult to return a value.
     */
    protected abstract void doExecute();

    @Override
    public CommandContext getContext() {
        return context;
    }
}
