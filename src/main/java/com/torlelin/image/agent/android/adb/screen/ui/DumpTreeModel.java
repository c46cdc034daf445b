/*
 * Read-only Swing TreeModel over a ViewNode hierarchy. The root is fixed at construction, and
 * children, counts and leaf status are read live from getChildren on each call. Listeners are not
 * stored and edits are ignored, so the model fires no change events when nodes change.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class DumpTreeModel implements TreeModel {

	protected com.torlelin.device.dump.ViewNode root;

	public DumpTreeModel(com.torlelin.device.dump.ViewNode viewnode1) {
		root = viewnode1;
	}

	@Override
	public Object getRoot() {
		return root;
	}

	@Override
	public Object getChild(Object parent, int index) {
		return ((com.torlelin.device.dump.ViewNode) parent).getChildren().get(index);
	}

	@Override
	public int getChildCount(Object parent) {
		return ((com.torlelin.device.dump.ViewNode) parent).getChildren().size();
	}

	@Override
	public boolean isLeaf(Object node) {
		// A node counts as a leaf exactly when its child list is empty.
		return ((com.torlelin.device.dump.ViewNode) node).getChildren().size() == 0;
	}

	@Override
	public void valueForPathChanged(TreePath path, Object newValue) {
		// empty
	}

	@Override
	public int getIndexOfChild(Object parent, Object child) {
		com.torlelin.device.dump.ViewNode viewnode = (com.torlelin.device.dump.ViewNode) parent;
		for (int i = 0; i < viewnode.getChildren().size(); i++)
			if (viewnode.getChildren().get(i) == child)
				return i;
		// -1 is the TreeModel result for a child that is not under this parent.
		return -1;
	}

	@Override
	public void addTreeModelListener(TreeModelListener l) {
		// empty
	}

	@Override
	public void removeTreeModelListener(TreeModelListener l) {
		// empty
	}
}
