/*
 * Status codes of the config-server, matched to incoming bytes by ordinal, together with
 * client-side codes for missing, unhandled and unreadable statuses.
 */
package com.torlelin.device.android.minicap.client;

enum ErrorCode {
    E_NO_ERROR, E_NOT_MODIFIED, E_DISPATCH_FAILED, E_ILLEGAL_ARGUMENT, E_OPERATION_FAILED, E_NOT_YET_READY, E_MODIFIED, E_NOT_GIVEN,
    E_UNHANDLED_ERROR, E_EXCEPITON_IN_READING;

    @Override
    public String toString() {
        return name() + '(' + value + ')';
    }

    /**
     * Unknown codes, including -1 from the end of the stream, give E_UNHANDLED_ERROR.
     */
    public static ErrorCode dispatch(final int code) {
        for (final ErrorCode value : values()) {
            if (value.ordinal() == code) {
                return value;
            }
        }
        return E_UNHANDLED_ERROR;
    }

    /**
     * Always equals the ordinal, and dispatch matches by ordinal, so reordering the constants
     * changes which byte maps to which code.
     */
    private int value = ordinal();
}
