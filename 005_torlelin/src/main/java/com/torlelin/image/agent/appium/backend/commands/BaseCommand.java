package com.torlelin.image.agent.appium.backend.commands;

import com.torlelin.device.DeviceType;
import com.torlelin.image.ControllerInterface;
import com.torlelin.image.agent.appium.model.Element;
import com.torlelin.image.agent.appium.backend.errors.ErrorCode;
import com.torlelin.image.agent.appium.backend.errors.STAppiumException;
import com.torlelin.image.agent.appium.backend.session.Session;
import com.google.gson.Gson;

import java.util.Map;

import org.apache.commons.collections.map.HashedMap;
import org.apache.log4j.Logger;

/**
 * Base command - all other commands extend from it. <br>
 * <p>
 * Extend {@link PlatformSpecificCommand} for platform-specific commands. <br>
 * Otherwise, extend directly (code here , non-platform specific)
 *
 */
public abstract class BaseCommand implements Command {

    protected static Logger _log = Logger.getLogger(BaseCommand.class);

    protected ControllerInterface controller;
    protected Session session;
    protected Map<String, Object> params = new HashedMap();
    protected DeviceType deviceType = DeviceType.UNKNOWN;
    protected CommandFactory factory;
    protected CommandDefinition definition;

    /**
     * Puts extracted data in {@link BaseCommand#result}. <br>
     * Usage example: <br>
     * <pre>
     *              extractResult(ResultKey.elementId,
     *                  controller.getById(...));
     * </pre>
     *
     * @param key       the key to the resultMap
     * @param resultMap the wrapped value to extract
     */
    protected void extractResult(ResultKey key, Map<String, ?> resultMap) {
        // Null map, null key and a missing key all throw an unknown error. A key that is present
        // but maps to null is accepted and stores a null result.
        if (resultMap == null) {
            throw STAppiumException.newUnknownErrorException(String.format("Failed to return result of %s, resultMap = null", this.toString()));
        }
        if (key == null) {
            throw STAppiumException.newUnknownErrorException(String.format("Failed to return result of %s, key = null", this.toString()));
        }
        if (!resultMap.containsKey(key.keyName)) {
            throw STAppiumException.newUnknownErrorException(String.format("Failed to return result of %s, key = %s is no present in the resultMap", this.toString(), key.keyName));

        }
        // Overwrites any result set earlier in the same execution.
        result = resultMap.get(key.keyName);
    }

    protected void setResult(Object r) {
        result = r;
    }

    /**
     * Stays null unless doExecute sets it, in which case execute reports success with a null
     * value.
     */
    private Object result = null;

    public CommandDefinition getDefinition() {
        return definition;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    public void setController(ControllerInterface controller) {
        this.controller = controller;
    }

    public void setDefinition(CommandDefinition definition) {
        this.definition = definition;
    }

    public void setSession(Session session) {
        this.session = session;
    }

    public void setFactory(CommandFactory factory) {
        this.factory = factory;
    }

    /**
     * Iterable values are joined with no separator, so ["a", "b"] gives "ab". A missing parameter
     * throws NullPointerException, which execute reports as UNHANDLED_ERROR.
     */
    protected String getJoinedString(String name) {
        Object value = params.get(name);
        if (value instanceof Iterable) {
            StringBuilder builder = new StringBuilder();
            for (Object o : ((Iterable) value)) {
                builder.append(o.toString());
            }
            return builder.toString();
        }
        return value.toString();
    }

    protected String getStringValue(String name) {
        return params.get(name).toString();
    }

    protected byte[] getByteArray(String name) {
        return (byte[]) params.get(name);
    }

    protected Object[] getArray(String name) {
        Object value = params.get(name);
        // Returns null, not an exception, when the value is absent or is not an Object array (for
        // example a List).
        return value instanceof Object[] ? (Object[]) value : null;
    }

    @SuppressWarnings("unchecked")
    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    protected Boolean getBoolean(String name) {
        // Any text other than "true" (in any case) yields false.
        return Boolean.parseBoolean(params.get(name).toString());
    }

    protected int getInt(String name) {
        // The value is parsed as a double and rounded half up, so "2.5" gives 3 and "-2.5" gives
        // -2. Results outside the int range wrap when narrowed from long.
        return Long.valueOf(Math.round(Double.parseDouble(params.get(name).toString()))).intValue();
    }

    @SuppressWarnings("unchecked")
    protected Map<String, Object> getMap(String name) {
        return (Map<String, Object>) params.get(name);
    }

    protected <T> T getParamAs(String argumentName, Class<T> clazz) {
        // The parameter's toString form is parsed as JSON into the requested type.
        return new Gson().fromJson(params.get(argumentName).toString(), clazz);
    }

    /**
     * @param argumentName that holds the element-id
     * @return element or throw if not found
     */
    protected Element findElement(String argumentName) {
        return findElement(controller, argumentName);
    }

    /**
     * @param argumentName that holds he element-id
     * @return element or throw if not found
     */
    public static Element findElement(ControllerInterface controller, String argumentName) {
        // Static so that code without a command instance can resolve an element id. A missing id
        // becomes a no-such-element error.
        return (Element) controller.getById(argumentName)
                .orElseThrow(() -> STAppiumException.newNoSuchElementException(argumentName));
    }

    /**
     * Executes command, and handles the result conversions.
     *
     * @return success or failure {@link CommandResult} with the return value of the command or info on exception
     */
    @Override
    public final CommandResult execute() {
        CommandResult result = null;
        try {
            // STAppiumException keeps its own error code. Any other Exception becomes
            // UNHANDLED_ERROR with its message. Errors that are not Exceptions propagate.
            doExecute();

            return CommandResult.success(this.result);
        } catch (STAppiumException e) {
            _log.error(e.getMessage(), e);
            result = CommandResult.fromException(e);
        } catch (Exception e) {
            _log.error(String.valueOf(e), e);
            result = CommandResult.failure(ErrorCode.UNHANDLED_ERROR, e.getMessage());
        }
        return result;
    }

    /**
     * Implement in concrete command class. <br>
     * Put the result in {@link BaseCommand#result}, using {@link BaseCommand#extractResult(ResultKey, Map)} or {@link BaseCommand#setResult(Object)}
     */
    protected abstract void doExecute();

    protected void requireWeb() {
        // Requires the session to be set. Non-web app types get a not-implemented error.
        if (!session.getAppType().isWeb()) {
            throw STAppiumException.newNotImplementedException(this, session.getAppType());
        }
    }
}
