package com.torlelin.device;

import com.torlelin.image.agent.InternalException;

/**
 * Always raised with the OPERATION_FAILURE code.
 */
public class OperationNotSupportedForVersionException extends InternalException {
    /**
     * Construct the class with a specific message
     *
     * @param message the message
     */
    public OperationNotSupportedForVersionException(String message) {
        super(null, message, "OPERATION_FAILURE");
    }
}
