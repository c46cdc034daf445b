/*
 * Wraps a command outcome as an error code, a value and an extra map, built only through the
 * static factories. success stores any value as is. ofMessage, failure and ofValue reduce the
 * value to a one-entry map under MESSAGE_KEY, which getMessage reads back. fromResponse parses a
 * JSON body with status and value fields and routes it to success or ofValue by the decoded code.
 */
package com.torlelin.image.agent.appium.backend.commands;

import com.torlelin.image.agent.appium.backend.errors.ErrorCode;
import com.torlelin.image.agent.appium.backend.errors.STAppiumException;
import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.restlet.Response;

/**
 * <b>Command result</b>
 *
 */
public class CommandResult {
    public static final String MESSAGE_KEY = "message";

    public final ErrorCode err;
    public final Object value;
    public final Map<String, Object> extra;

    public boolean isSuccess() {
        // Compares numeric JSON codes rather than enum identity, so any constant that shares the
        // success code counts as success.
        return err.jsonCode == ErrorCode.SUCCESS.jsonCode;
    }

    private CommandResult(ErrorCode err, Optional<String> message) {
        this.err = err;
        // An absent message leaves value null, and getMessage then returns an empty string.
        this.value = message.isPresent() ? ImmutableMap.of(MESSAGE_KEY, message.get()) : null;
        this.extra = new HashMap<>();
    }

    private CommandResult(ErrorCode err, Object value, Map<String, Object> extra) {
        this.err = err;
        this.value = value;
        this.extra = extra;
    }

    private CommandResult(ErrorCode err, Object value) {
        this.err = err;
        this.value = value;
        this.extra = new HashMap<>();
    }

    @SuppressWarnings("unchecked")
    public String getMessage() {
        if (value != null && value instanceof Map) {
            Map<String, Object> vMap = (Map<String, Object>) value;
            Object text = vMap.get(MESSAGE_KEY);
            return text == null ? "" : text.toString();
        }
        return "";
    }

    private CommandResult(STAppiumException e) {
        this(e.err, e.value, e.extra);
    }

    public static CommandResult ofMessage(ErrorCode err, String message) {
        return new CommandResult(err, Optional.ofNullable(message));
    }

    public static CommandResult failure(ErrorCode err, String message) {
        return ofMessage(err, message);
    }

    public static CommandResult ofValue(ErrorCode err, Object value) {
        if (value instanceof Map) {
            Map<String, Object> valueMap = (Map<String, Object>) value;
            if (valueMap.containsKey(MESSAGE_KEY)) {
                // A map that has the key is reduced to its message alone; a null entry under the
                // key makes toString throw NullPointerException here.
                Optional<String> text = Optional.ofNullable(valueMap.get(MESSAGE_KEY).toString());
                return new CommandResult(err, text);
            }
        }
        // Any other value, such as a list or a string, becomes its toString text as the message; a
        // null value gives a result with no message.
        return ofMessage(err, value == null ? null : value.toString());
    }

    public static CommandResult fromException(STAppiumException e) {
        return new CommandResult(e);
    }

    public static CommandResult successEmpty() {
        return success(null);
    }

    public static CommandResult success(Object value) {
        return new CommandResult(ErrorCode.SUCCESS, value);
    }

    @SuppressWarnings("unchecked")
    public static CommandResult fromResponse(Response response) {
        String json = response.getEntityAsText();
        Map<String, Object> data = (Map<String, Object>)
                new Gson().fromJson(json, Map.class);
        // Gson decodes JSON numbers as Double, so a status of 13 arrives as 13.0 and is parsed,
        // then truncated to int before the lookup.
        ErrorCode err = ErrorCode.findByJsonCode((int) Double.parseDouble(data.get("status").toString()));
        if (err == ErrorCode.SUCCESS) {
            return success(data.get("value"));
        } else {
            return ofValue(err, data.get("value"));
        }
    }

}
