/*
 * Runtime exception that carries an ErrorCode and a one-entry immutable map whose "message" key
 * holds the text. Instances are built only through the static factories below, and each factory
 * picks a code and formats a message from a command, locator, context, handle list or plain
 * string. getMessage reads the text back from that map, because the private constructor passes
 * nothing to the superclass. Both the code and the map are public final fields, so callers can
 * read the status and the payload directly.
 */
package com.torlelin.image.agent.appium.backend.errors;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;
import com.torlelin.image.agent.appium.backend.commands.CommandDefinition;
import com.torlelin.image.agent.appium.backend.driver.ContextType;
import com.torlelin.image.agent.appium.backend.driver.LocatorStrategy;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public class STAppiumException extends RuntimeException {
    /**
     * Category of the failure; its ErrorCode supplies the JSON wire number, the W3C error string
     * and the HTTP status.
     */
    public final ErrorCode err;
    public final Map<String, Object> value;

    private STAppiumException(ErrorCode err, String message) {
        this.err = err;
        // Guava's ImmutableMap.of rejects null values, so every factory must produce a non-null
        // message or construction itself throws NullPointerException.
        value = ImmutableMap.of("message", message);
    }

    @Override
    public String getMessage() {
        // Returns the stored text; the null and key checks fall back to the Throwable message,
        // which is null here since no message was passed to super.
        return value != null && value.containsKey("message") ? value.get("message").toString() : super.getMessage();
    }

    /**
     * For a required parameter that is absent; e.g. command "click" missing "id" yields "Failed to
     * execute command: click. Missing parameter: id".
     */
    public static STAppiumException newBadParametersException(CommandDefinition cmd, String param) {
        return new STAppiumException(ErrorCode.BAD_PARAMETERS,
                "Failed to execute command: " + cmd.driverCommandName + ". Missing parameter: " + param);
    }

    public static STAppiumException newBadParametersException(String s) {
        return new STAppiumException(ErrorCode.BAD_PARAMETERS, s);
    }

    /**
     * Only the cause's message text is carried over; the exception object is not attached as a
     * cause.
     */
    public static STAppiumException newUnknownErrorException(String text, Exception e) {
        return newUnknownErrorException(text + " error=" + e.getMessage());
    }

    /**
     * Prefixes the cause's message with the failing command's driver command name, then adds the
     * generic unknown-error prefix.
     */
    public static STAppiumException newUnknownErrorException(BaseCommand cmd, Exception e) {
        return newUnknownErrorException(
                "During execution of: " + cmd.getDefinition().driverCommandName + " occurred error=" + e.getMessage());
    }

    public static STAppiumException newUnknownErrorException(BaseCommand cmd, String e) {
        return newUnknownErrorException(
                "During execution of: " + cmd.getDefinition().driverCommandName + ", " + e);
    }

    /**
     * Every unknown-error overload funnels here, which adds the fixed "An unknown server-side
     * error occurred." prefix and UNHANDLED_ERROR.
     */
    public static STAppiumException newUnknownErrorException(String e) {
        return new STAppiumException(ErrorCode.UNHANDLED_ERROR, "An unknown server-side error occurred. " + e);
    }

    public static STAppiumException newUnknownCommandException() {
        return new STAppiumException(ErrorCode.UNKNOWN_COMMAND,
                "The requested resource could not be found, or a request was received using an HTTP method that is not supported by the mapped resource");
    }

    public static STAppiumException newNotImplementedException(CommandDefinition cmd) {
        return new STAppiumException(ErrorCode.NOT_IMPLEMENTED, String.format("Method '%s' is not implemented", cmd.driverCommandName));
    }

    /**
     * A null device type prints as "unknown" through Objects.toString, but the context must be
     * non-null because getName is called on it.
     */
    public static STAppiumException newNotImplementedException(BaseCommand cmd, ContextType context) {
        return new STAppiumException(ErrorCode.NOT_IMPLEMENTED,
                String.format("Method '%s' on the %s platform is not implemented for context: %s",
                        cmd.getDefinition().driverCommandName, Objects.toString(cmd.getDeviceType(), "unknown"), context.getName()));
    }

    public static STAppiumException newNotImplementedException(BaseCommand cmd) {
        return new STAppiumException(ErrorCode.NOT_IMPLEMENTED,
                String.format("Method '%s' on the %s platform is not implemented",
                        cmd.getDefinition().driverCommandName, Objects.toString(cmd.getDeviceType(), "unknown")));
    }

    public static STAppiumException newNotImplementedException(String msg) {
        return new STAppiumException(ErrorCode.NOT_IMPLEMENTED, msg);
    }

    /**
     * Locator searches use the 404 variant, while lookups by element id and missing attributes
     * below use the 500 variant.
     */
    public static STAppiumException newNoSuchElementException(LocatorStrategy locator) {
        return new STAppiumException(ErrorCode.NO_SUCH_ELEMENT_404,
                "An element could not be located on the page using the given search parameters (" + locator + ")");
    }

    public static STAppiumException newNoSuchElementException(String id) {
        return new STAppiumException(ErrorCode.NO_SUCH_ELEMENT_500,
                "An element could not be located on the page using the given search parameters (id='" + id + "')");
    }

    public static STAppiumException newJavascriptException(String error) {
        return new STAppiumException(ErrorCode.JAVASCRIPT_ERROR, "javascript error. " + error);
    }

    /**
     * Both invalid-selector factories use the 500 variant; the 400 constant is not used by this
     * class.
     */
    public static STAppiumException newInvalidSelectorException(String usingMethodName) {
        return new STAppiumException(ErrorCode.INVALID_SELECTOR_ERROR_500,
                String.format("Locator Strategy '%s' is not supported for this session", usingMethodName));
    }

    public static STAppiumException newNoAttributeElementException(String attName) {
        return new STAppiumException(ErrorCode.NO_SUCH_ELEMENT_500,
                "An element doesn't have an attribute-name:'" + attName + "'");
    }

    public static STAppiumException newInvalidSelectorException(String using, String usingValue) {
        return new STAppiumException(ErrorCode.INVALID_SELECTOR_ERROR_500,
                String.format("Argument was an invalid selector (e.g. XPath/CSS). %s = %s", using, usingValue));
    }

    public static STAppiumException newNoSuchContextException(String currentContext, Set<String> allContextHandles) {
        return new STAppiumException(ErrorCode.NO_SUCH_CONTEXT,
                String.format("No such context ('%s') found, only %s available", currentContext, allContextHandles.toString()));
    }

    public static STAppiumException newUnableToCaptureScreenException(String message) {
        return new STAppiumException(ErrorCode.UNABLE_TO_CAPTURE_SCREEN, "unable to capture screen. " + message);
    }

    public static STAppiumException newNoSuchWindowException(String handle, List<String> curHandles) {
        String strList = curHandles.toString();
        // Strips the brackets from List.toString, so a list of a and b becomes "a, b", and an
        // empty list becomes an empty string.
        strList = strList.substring(1, strList.length()-1);//remove [ and ]
        return new STAppiumException(ErrorCode.NO_SUCH_WINDOW,
                String.format("Window-handle '%s' doesn't exists. Only the following window-handles are available: %s", handle, strList));
    }

    public static STAppiumException newSessionNotCreateException(String message) {
        return new STAppiumException(ErrorCode.SESSION_NOT_CREATED, message);
    }

    /**
     * Optional.of("s1") appends " (s1)" to the sentence, while an empty Optional leaves the bare
     * sentence.
     */
    public static String formatNoSuchSession(Optional<String> sessionId) {
        return "A session is either terminated or not started" + sessionId.map(s -> " (" + s + ")").orElse("");
    }

    /**
     * Always builds the message without a session id.
     */
    public static STAppiumException newNoSuchSessionExceptionException() {
        return new STAppiumException(ErrorCode.NO_SUCH_SESSION, formatNoSuchSession(Optional.empty()));
    }
}
