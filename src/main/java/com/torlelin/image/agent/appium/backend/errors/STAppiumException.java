/*
 * Runtime exception carrying an ErrorCode, a mutable value map whose "message" entry is the text
 * getMessage reports, and an extra map of additional data. Instances come only from the static
 * factories, which pick the error code and build the message; the private constructors store that
 * message in value and default extra to an empty map. All unknown-error factories funnel into one
 * variant that adds a fixed prefix, and appendMessage lets callers extend the message after
 * construction.
 */
package com.torlelin.image.agent.appium.backend.errors;

import com.torlelin.image.agent.appium.backend.commands.CommandName;
import com.torlelin.image.agent.appium.backend.commands.CommandContext;
import com.torlelin.image.agent.appium.backend.context.Context2;
import com.torlelin.image.agent.appium.backend.context.Selector;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class STAppiumException extends RuntimeException {
  public final ErrorCode err;
  public final Map<String,Serializable> value;
  public final Map<String, Object> extra;

  private STAppiumException(ErrorCode err, String message) {
    this(err,message,new HashMap<>());
  }

  private STAppiumException(ErrorCode err, String message, Map<String, Object> extra) {
    this.err = err;
    // The message lives in this map rather than in the superclass, which is built without one;
    // getMessage and appendMessage both work on the "message" entry.
    Map<String, Serializable> value = new HashMap<>();
    value.put("message", message);
    this.value = value;
    this.extra = extra;
  }

  @Override
  public String getMessage() {
    if (value != null && value.containsKey("message")) {
      return value.get("message").toString();
    }
    // Reached only when the entry is absent; the superclass message is never set here, so this
    // returns null.
    return super.getMessage();
  }

  /**
   * Appends with a single space, e.g. "Timeout" plus "retrying" gives "Timeout retrying"; a
   * missing or null message is replaced by str alone.
   */
  public void appendMessage(String str) {
    if (this.value != null && this.value instanceof Map) {
      Object value = this.value.get("message");
      String message = value == null ? null : value.toString();
      if (message == null) {
        message = str;
      } else {
        message = message + " " + str;
      }
      this.value.put("message", message);
    }
  }

  /**
   * Builds the message from the command's driver name and the name of the missing parameter.
   */
  public static STAppiumException newBadParametersException(CommandName commandType, String missingParameter) {
    String message = "Failed to execute command: " + commandType.driverCommandName + ". Missing parameter: " + missingParameter;
    return new STAppiumException(ErrorCode.BAD_PARAMETERS, message);
  }

  public static STAppiumException newBadParametersException(String message) {
    return new STAppiumException(ErrorCode.BAD_PARAMETERS, message);
  }

  /**
   * Only the cause's message text is kept; the exception itself is not attached as a cause.
   */
  public static STAppiumException newUnknownErrorException(String message, Exception err) {
    return newUnknownErrorException(message + " error=" + err.getMessage());
  }

  /**
   * Example: a cause with message "boom" gives "An unknown server-side error occurred. During
   * execution of: <command> occurred error=boom".
   */
  public static STAppiumException newUnknownErrorException(CommandContext context, Exception err) {
    return newUnknownErrorException("During execution of: " + context.getCommandType().driverCommandName + " occurred error=" + err.getMessage());
  }

  public static STAppiumException newUnknownErrorException(CommandContext context, String message) {
    return newUnknownErrorException("During execution of: " + context.getCommandType().driverCommandName + ", " + message);
  }

  public static STAppiumException newUnknownErrorException(String message) {
    return newUnknownErrorException(message, new HashMap<>());
  }

  /**
   * Every unknown-error factory ends here, so each message gets the same fixed prefix and the
   * UNHANDLED_ERROR code.
   */
  public static STAppiumException newUnknownErrorException(String message, Map<String, Object> extra) {
    String unknownErrorMessage = "An unknown server-side error occurred. " + message;
    return new STAppiumException(ErrorCode.UNHANDLED_ERROR, unknownErrorMessage, extra);
  }

  /**
   * Messages are joined with ", "; an empty list leaves nothing after the colon and space.
   */
  public static STAppiumException newUnknownErrorException(List<Exception> exceptionList) {
    return newUnknownErrorException("following errors occurred: " + exceptionList.stream().map(Throwable::getMessage).collect(Collectors.joining(", ")));
  }

  public static STAppiumException newUnknownCommandException() {
    String unknownCommandErrorMessage = "The requested resource could not be found, or a request was received using an HTTP method that is not supported by the mapped resource";
    return new STAppiumException(ErrorCode.UNKNOWN_COMMAND, unknownCommandErrorMessage);
  }

  public static STAppiumException newNotImplementedException(CommandContext context) {
    String notImplementedErrorMessage = String.format("Method '%s' is not implemented", context.getCommandType().driverCommandName);
    return new STAppiumException(ErrorCode.NOT_IMPLEMENTED, notImplementedErrorMessage);
  }

  public static STAppiumException newNotImplementedOnPlaformException(CommandContext context) {
    String commandName = context.getCommandType().driverCommandName;
    // A null device type is shown as "unknown".
    String deviceType = Objects.toString(context.getDeviceType(),"unknown");
    String notImplementedErrorMessage = String.format("Method '%s' on the %s platform is not implemented", commandName, deviceType);
    return new STAppiumException(ErrorCode.NOT_IMPLEMENTED, notImplementedErrorMessage);
  }

  /**
   * Same as the platform message, with the name from getAppiumName added at the end.
   */
  public static STAppiumException newNotImplementedException(CommandContext context, Context2 appiumContext) {
    String commandName = context.getCommandType().driverCommandName;
    String deviceType = Objects.toString(context.getDeviceType(),"unknown");
    String notImplementedErrorMessage = String.format("Method '%s' on the %s platform is not implemented for context: %s", commandName, deviceType,appiumContext.getAppiumName());
    return new STAppiumException(ErrorCode.NOT_IMPLEMENTED, notImplementedErrorMessage);
  }

  public static STAppiumException newNotImplementedException(String message) {
    return new STAppiumException(ErrorCode.NOT_IMPLEMENTED, message);
  }


  /**
   * Selector lookups use the 404 variant of the code, whereas lookups by id and missing attributes
   * use the 500 variant.
   */
  public static STAppiumException newNoSuchElementException(Selector selector) {
    String message = "An element could not be located on the page using the given search parameters (" + selector + ")";
    return new STAppiumException(ErrorCode.NO_SUCH_ELEMENT_404, message);
  }

  public static STAppiumException newNoSuchElementException(String id) {
    String message = "An element could not be located on the page using the given search parameters (id='" + id + "')";
    return new STAppiumException(ErrorCode.NO_SUCH_ELEMENT_500, message);
  }

  public static STAppiumException newJavascriptException(String message, Exception err) {
    Map<String, Object> extra;
    // A nested STAppiumException passes on its own extra map, so both exceptions share one map;
    // other causes get a new empty map, and the cause's message is not included either way.
    if (err instanceof STAppiumException) {
      extra = ((STAppiumException) err).extra;
    } else {
      extra = new HashMap<>();
    }
    return new STAppiumException(ErrorCode.JAVASCRIPT_ERROR, "javascript error. " + message, extra);
  }

  public static STAppiumException newInvalidSelectorException(String value) {
    String message = String.format("Locator Strategy '%s' is not supported for this session", value);
    return new STAppiumException(ErrorCode.INVALID_SELECTOR_ERROR_500, message);
  }

  public static STAppiumException newNoAttributeElementException(String attributeName) {
    return new STAppiumException(ErrorCode.NO_SUCH_ELEMENT_500, "An element doesn't have an attribute-name:'" + attributeName + "'");
  }

  public static STAppiumException newInvalidSelectorException(String selector, String value) {
    String message = String.format("Argument was an invalid selector (e.g. XPath/CSS). %s = %s", selector, value);
    return new STAppiumException(ErrorCode.INVALID_SELECTOR_ERROR_500, message);
  }

  public static STAppiumException newNoSuchContextException(String context, Set<String> available) {
    // Set.toString keeps its brackets, e.g. "only [a, b] available".
    String formatted = available.toString();
    String msg = String.format("No such context ('%s') found, only %s available", context, formatted);
    return new STAppiumException(ErrorCode.NO_SUCH_CONTEXT, msg);
  }

  public static STAppiumException newUnableToCaptureScreenException(String message) {
    return new STAppiumException(ErrorCode.UNABLE_TO_CAPTURE_SCREEN, "unable to capture screen. " + message);
  }

  public static STAppiumException newNoSuchWindowException(String windowHandle, List<String> available) {
    String little = available.toString();
    // Strips the brackets added by List.toString, so [h1, h2] becomes "h1, h2" and an empty list
    // becomes an empty string.
    String formatted = little.substring(1, little.length() - 1);
    String msg = String.format("Window-handle '%s' doesn't exists. Only the following window-handles are available: %s", windowHandle, formatted);
    return new STAppiumException(ErrorCode.NO_SUCH_WINDOW, msg);
  }

  public static STAppiumException newSessionNotCreateException(String message) {
    return new STAppiumException(ErrorCode.SESSION_NOT_CREATED, message);
  }

  /**
   * An empty Optional adds nothing; a present message is appended in parentheses, e.g. "
   * (expired)".
   */
  public static String formatNoSuchSession(Optional<String> message) {
    return "A session is either terminated or not started" + message.map(m -> " (" + m + ")").orElse("");
  }

  public static STAppiumException newNoSuchSessionExceptionException() {
    return new STAppiumException(ErrorCode.NO_SUCH_SESSION, formatNoSuchSession(Optional.empty()));
  }
}
