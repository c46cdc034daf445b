package com.torlelin.device;

/**
 * Callback for the end of an operation. It carries no result or error.
 */
public interface CompletionListener {
    /**
     * Invoke when the operation has been complete
     */
    void complete();
}
