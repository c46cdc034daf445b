/*
 * Work run with a client and the revision at which its state change was committed.
 */
package com.torlelin.device.android.minicap;

interface ClientProcessor {

	void process(MinicapClient client, int revNum);
}
