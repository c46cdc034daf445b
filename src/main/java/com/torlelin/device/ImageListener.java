/*
 * Callback interface with one method that is handed each received Snapshot.
 */
package com.torlelin.device;

import com.torlelin.image.Snapshot;

public interface ImageListener {

    void onImageReceived(Snapshot snapshot);
}
