package com.torlelin.image.xpath;

import com.torlelin.device.dump.ViewNode;
import com.torlelin.image.agent.android.adb.screen.ui.WebDumpLoader;

import java.awt.Rectangle;

/**
 * Receives a hierarchy dump: first its native root, then the web dumps of the web views that the
 * root holds, each one as it arrives. NodeTree is the object tree that does it.
 */
public interface DumpTarget {

	/**
	 * Sets the native root of the dump.
	 */
	void setDump(ViewNode root);

	/**
	 * Adds a web dump to the tree, its on-screen elements marked against canvasRect.
	 */
	void update(WebDumpLoader loader, Rectangle canvasRect);
}
