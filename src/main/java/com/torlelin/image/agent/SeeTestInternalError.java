/*
 * Internal exception with no cause, always tagged INTERNAL_ERROR.
 */
package com.torlelin.image.agent;

public class SeeTestInternalError extends InternalException
{
    public SeeTestInternalError(String string) {
        super(null, string, "INTERNAL_ERROR");
    }
}
