/*
 * One-byte message types of the minicap config-server protocol: requests use upper-case letters
 * and responses lower-case ones.
 */
package com.torlelin.device.android.minicap;

enum MessageType {
    MSG_REQUEST_GET_JPEG('J'),
    MSG_REQUEST_GET_BANNER('B'),
    MSG_REQUEST_SET_QUALITY ('Q'),
    MSG_REQUEST_SET_SCALE ('S'),
    MSG_REQUEST_SET_LANDSCAPE ('L'),
    MSG_REQUEST_SET_PORTRAIT ('P'),
    MSG_REQUEST_GET_ORIENTATION ('O'),
    MSG_REQUEST_MONITOR_ORIENTATION ('M'),
    MSG_REQUEST_GET_PID ('I'),
    MSG_REQUEST_TRACE_CONTROL ('T'),
    MSG_REQUEST_STOP ('X'),
    MSG_RESPONSE_STATUS ('r'),
    MSG_RESPONSE_DATA ('d'),
    ;

    private byte type;

    /**
     * The char is narrowed to a byte; every code here is an ASCII letter, so the value is
     * unchanged.
     */
    private MessageType(char type) {
        this.type = (byte) type;
    }

    public byte getType() {
        return type;
    }

    /**
     * Unknown bytes are shown quoted, e.g. 'z'; -1 from end of stream matches no constant.
     */
    public static String nameOf(int type) {
        final byte b = (byte)type;
        for( MessageType t : values() ) {
            if( b == t.getType() ) {
                return t.name();
            }
        }
        return '\'' + String.valueOf( (char)type ) + '\'';
    }
}
