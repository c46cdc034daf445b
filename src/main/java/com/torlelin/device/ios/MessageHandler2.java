/*
 * Callback contract for handling one message with an integer level and returning an int result.
 */
package com.torlelin.device.ios;

public interface MessageHandler2 {

    //##########################################################################
    // Methods
    //##########################################################################

    int handle(int level, String message);

}
