/*
 * Lists the server's error categories. Each pairs a legacy JSON wire status number with a W3C
 * error string and the HTTP status to send. Several constants share a JSON number (9, 13, 7 and
 * 32), so that number alone does not identify one constant.
 */
package com.torlelin.image.agent.appium.backend.errors;

public enum ErrorCode {
    /**
     * SUCCESS is the only constant with HTTP 200.
     */
    SUCCESS(0, "success", 200), BAD_PARAMETERS(9, "invalid argument", 400),
    UNHANDLED_ERROR(13, "unknown error", 500), UNKNOWN_COMMAND(9, "unknown command", 404),
    NOT_IMPLEMENTED(13, "Not Implemented", 501), TIMEOUT(21, "timeout", 408),
    NO_SUCH_SESSION(6, "invalid session id", 404), SESSION_NOT_CREATED(33, "session not created", 500),
    /**
     * The _404 and _500 variants share both the JSON number and the W3C string, and differ only in
     * HTTP status.
     */
    NO_SUCH_ELEMENT_404(7, "no such element", 404), NO_SUCH_ELEMENT_500(7, "no such element", 500),
    INVALID_SELECTOR_ERROR_400(32, "invalid selector", 400), INVALID_SELECTOR_ERROR_500(32, "invalid selector", 500),
    UNABLE_TO_CAPTURE_SCREEN(63, "unable to capture screen", 500), JAVASCRIPT_ERROR(17, "javascript error", 500),
    NO_SUCH_CONTEXT(35, "No such context found", 500), NO_SUCH_WINDOW(23, "no such window", 404);

    public final int jsonCode;
    public final String w3cCode;
    public final int w3cHttpStatus;

    ErrorCode(int jsonCode, String w3cCode, int w3cHttpStatus) {
        this.jsonCode = jsonCode;
        this.w3cCode = w3cCode;
        this.w3cHttpStatus = w3cHttpStatus;
    }

    /**
     * The first constant, in declaration order, with this JSON wire status (so 9 gives
     * BAD_PARAMETERS and 13 UNHANDLED_ERROR); an unknown status is UNHANDLED_ERROR.
     */
    public static ErrorCode findByJsonCode(int jsonCode) {
        // The scan follows values(), so reordering constants that share a JSON number changes what
        // this method returns.
        for (ErrorCode code : values()) {
            if (code.jsonCode == jsonCode) {
                return code;
            }
        }
        return UNHANDLED_ERROR;
    }
}
