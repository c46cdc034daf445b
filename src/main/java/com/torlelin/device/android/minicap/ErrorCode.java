/*
 * Status codes read from minicap's config-server replies and matched by declaration position, so
 * reordering the constants changes what each wire code means.
 */
package com.torlelin.device.android.minicap;

enum ErrorCode 
{
    E_NO_ERROR,
    E_NOT_MODIFIED,
    E_DISPATCH_FAILED,
    E_ILLEGAL_ARGUMENT,
    E_OPERATION_FAILED,
    E_NOT_YET_READY,
    E_MODIFIED,
    
    E_NOT_GIVEN,
    E_UNHANDLED_ERROR,
    E_EXCEPITON_IN_READING;

    private int value = ordinal();

    @Override
    public String toString() {
        return name() + '(' + value + ')';
    }

    /**
     * Any code with no constant at that position, e.g. 42 or -1, gives E_UNHANDLED_ERROR.
     */
    public static ErrorCode fromCode( int code ) {
        for( ErrorCode e : values() ) {
            if( e.ordinal() == code ) {
                return e;
            }
        }
        return E_UNHANDLED_ERROR;
    }
}
