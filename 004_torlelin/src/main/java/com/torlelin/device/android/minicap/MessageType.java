/*
 * Message kinds of the minicap protocol, each stored as a single ASCII byte: requests use
 * upper-case letters, the two responses lower-case ones.
 */
package com.torlelin.device.android.minicap;

enum MessageType {
    MSG_REQUEST_GET_JPEG('J'),
    MSG_REQUEST_GET_BANNER('B'),
    MSG_REQUEST_SET_QUALITY('Q'),
    MSG_REQUEST_SET_SCALE('S'),
    MSG_REQUEST_SET_LANDSCAPE('L'),
    MSG_REQUEST_SET_PORTRAIT('P'),
    MSG_REQUEST_GET_ORIENTATION('O'),
    MSG_REQUEST_MONITOR_ORIENTATION('M'),
    MSG_REQUEST_GET_PID('I'),
    MSG_REQUEST_TRACE_CONTROL('T'),
    MSG_REQUEST_STOP('X'),

    MSG_RESPONSE_STATUS('r'),
    MSG_RESPONSE_DATA('d');

    private byte type;

    MessageType(char type) {
        this.type = (byte) type;
    }

    final public byte getType() {
        return this.type;
    }

    /**
     * Compares the low byte of the argument with each constant; describe('d') returns
     * "MSG_RESPONSE_DATA", while an unknown code such as 'z' comes back quoted as "'z'".
     */
    public static String describe(final int type) {
        final byte byteType = (byte) type;

        for (final MessageType current : MessageType.values()) {
            if (byteType == current.getType()) {
                return current.name();
            }
        }

        return '\'' + String.valueOf((char) type) + '\'';
    }
}
