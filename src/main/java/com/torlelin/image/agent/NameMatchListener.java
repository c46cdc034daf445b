/*
 * Sets slot 0 of a caller-owned boolean array when a snapshot whose name equals the target
 * arrives. The flag is never reset, so once set it stays true.
 */
package com.torlelin.image.agent;

import com.torlelin.device.ImageListener;
import com.torlelin.image.Snapshot;

final class NameMatchListener implements ImageListener
{
    private String targetName;
    private boolean[] foundFlags;
    
    NameMatchListener(final Controller controller, final String targetName, final boolean[] booleans) {
        this.targetName = targetName;
        this.foundFlags = booleans;
    }
    
    @Override
	public final void onImageReceived(final Snapshot snapshot) {
        // targetName must not be null, while a snapshot with a null name simply does not match.
        if (this.targetName.equals(snapshot.name)) {
            this.foundFlags[0] = true;
        }
    }
}
