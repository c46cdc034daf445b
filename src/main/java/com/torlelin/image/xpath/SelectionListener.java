/*
 * Receives a node tree's selection changes and model updates.
 */
package com.torlelin.image.xpath;

import com.torlelin.device.dump.ViewNode;

public interface SelectionListener {

	void setSelectedNode(ViewNode selectedNode);
	
	void modelUpdated(ViewNode root);

}
