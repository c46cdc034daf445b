/*
 * Lists name and visibility entries for a view node.
 */
package com.torlelin.image.xpath;

import com.torlelin.device.dump.ViewNode;

import java.util.List;

public interface NodeSource {

	List<NodeEntry> listNodes(ViewNode node);
}
