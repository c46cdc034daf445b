/*
 * Callback receiving integer progress updates and a finish notice.
 */
package com.torlelin.device;

public interface ForwardListener {

	void onProgress(int progress);

	void onFinished();

}
