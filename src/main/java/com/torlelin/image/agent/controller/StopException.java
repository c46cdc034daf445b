/*
 * Internal exception for a stop requested by the user, with code STOP_BY_USER.
 */
package com.torlelin.image.agent.controller;

import com.torlelin.image.agent.InternalException;

public class StopException extends InternalException {

    public StopException() {
        super(null, "Stop by the user", "STOP_BY_USER");
    }
}
