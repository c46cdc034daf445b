/*
 * Holds the outcome of a command: an error code and a value that is either the command's return
 * value or, for failures, a map with a "message" entry.
 */
package com.torlelin.image.agent.appium.backend.commands;

import com.torlelin.image.agent.appium.backend.errors.ErrorCode;
import com.torlelin.image.agent.appium.backend.errors.STAppiumException;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.Optional;

public class CommandResult {
    public final ErrorCode err;
    public final Object value;

    private CommandResult(ErrorCode errorCode,
                          Optional<String> msg) {
        this.err = errorCode;
        // A null message leaves value null, so failure(code, null) later gives an empty
        // getMessage().
        this.value = msg.isPresent() ? ImmutableMap.of("message", msg.get()) : null;
    }

    private CommandResult(ErrorCode errorCode,
                          Object value) {
        this.err = errorCode;
        this.value = value;
    }

    public String getMessage() {
        if (value != null && value instanceof Map) {
            Object msg = ((Map<?, ?>) value).get("message");
            return msg == null ? "" : msg.toString();
        }
        return "";
    }

    public boolean isSuccess() {
        // Only jsonCode is compared, so any code that shares SUCCESS's JSON code also counts as
        // success.
        return err.jsonCode == ErrorCode.SUCCESS.jsonCode;
    }

    private CommandResult(STAppiumException e) {
        // The exception's code and value are copied as they are, without wrapping the value in a
        // message map.
        this(e.err, e.value);
    }

    public static CommandResult failure(ErrorCode errorCode, String message) {
        return new CommandResult(errorCode, Optional.ofNullable(message));
    }

    public static CommandResult fromException(STAppiumException e) {
        return new CommandResult(e);
    }

    public static CommandResult success(Object result) {
        return new CommandResult(ErrorCode.SUCCESS, result);
    }
}
