/*
 * A process status that can also be asked to stop.
 */
package com.torlelin.utils.scheduling;

public interface ManagedProcess extends ProcessStatus {
    void requestStop();
}
