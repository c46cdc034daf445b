/*
 * Runs after a committed state change, given the revision it was committed at.
 */
package com.torlelin.device.android.minicap.client;

interface RevisionCallback {
    void run(int actualRevision);
}
