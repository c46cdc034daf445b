/*
 * Callback interface with one method that is handed an integer rate when a change is reported.
 */
package com.torlelin.device;

public interface ChangeListener {
    void onChanged(int rate);
}
