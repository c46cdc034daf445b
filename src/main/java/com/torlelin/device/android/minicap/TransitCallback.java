/*
 * Code run on the background executor with the revision at which its state change was committed.
 */
package com.torlelin.device.android.minicap;

interface TransitCallback {

	void run(int revNum);
}
