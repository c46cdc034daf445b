/*
 * One-byte codes of the config-server protocol: upper-case letters for the requests the client
 * sends, lower-case letters for the responses it reads.
 */
package com.torlelin.device.android.minicap.client;

enum MessageType {
    MSG_REQUEST_GET_JPEG('J'), MSG_REQUEST_GET_BANNER('B'), MSG_REQUEST_SET_QUALITY('Q'), MSG_REQUEST_SET_SCALE('S'),
    MSG_REQUEST_MONITOR_ORIENTATION('M'), MSG_REQUEST_GET_PID('I'), MSG_REQUEST_TRACE_CONTROL('T'), MSG_REQUEST_STOP('X'),
    MSG_RESPONSE_STATUS('r'), MSG_RESPONSE_DATA('d'), MSG_RESPONSE_LIST_START('s'), MSG_RESPONSE_LIST_NODE_DATA('l'),
    MSG_RESPONSE_LIST_END('e');

    public byte getType() {
        return type;
    }

    /**
     * Compares only the low byte of the value. An unknown code comes back as the character in
     * quotes, so 120 gives 'x', and -1 from the end of the stream matches no constant.
     */
    public static String dispatch(final int type) {
        final byte raw = (byte)type;
        for (final MessageType value : values()) {
            if (raw == value.getType()) {
                return value.name();
            }
        }
        return new StringBuilder("'").append((char)type).append('\'').toString();
    }

    MessageType(final char type) {
        this.type = (byte)type;
    }

    private byte type;
}
