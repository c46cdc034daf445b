/*
 * Wraps a cause and description as an InternalException with the OPERATION_FAILURE code.
 */
package com.torlelin.image.agent;

public class OperationFailureException extends InternalException {
    public OperationFailureException(Throwable ex, String description) {
        super(ex, description, OPERATION_FAILURE);
    }
}
