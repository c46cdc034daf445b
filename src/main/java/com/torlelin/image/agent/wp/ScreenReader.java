/*
 * Contract of a device screen reader: start it, fetch the latest Snapshot, register listeners by
 * id, and close it.
 */
package com.torlelin.image.agent.wp;

import com.torlelin.image.Snapshot;

public interface ScreenReader {
	
	public void init();
	
	public Snapshot getImage(boolean block);
	
	public void addListener(String deviceId, ScreenImageListener listener);
	
	public void close();
}
