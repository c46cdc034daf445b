/*
 * Callback that receives the new boolean state when a state changes.
 */
package com.torlelin.image.agent.appiphone;

public interface StateListener {
    public void onStateChanged(boolean newState);
}
