/*
 * ClipboardOwner that only writes a debug line through ClipboardUtils.log when another owner
 * replaces its clipboard contents.
 */
package com.torlelin.utils;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;

final class ClipboardOwnerLogger implements ClipboardOwner {
    @Override
    public void lostOwnership(Clipboard clipboard, Transferable contents) {
        ClipboardUtils.log.debug("Lost Clipboard Ownership");
    }
}
