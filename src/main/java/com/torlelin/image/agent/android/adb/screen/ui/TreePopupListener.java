/*
 * Turns a popup-trigger click on the UI tree into a context menu for the node under the cursor.
 * showMenu selects that node, then builds the menu by the type of its user object. A ViewNode gets
 * showDumpMenu. A UiNode gets Ignore, the two extract items depending on an application flag, the
 * two XPath copy items and API Call. Each item's listener holds this object and, through its
 * dialog field, acts on the PropertiesDialog.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.device.AndroidDeviceController;
import com.torlelin.device.IosDeviceController;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.image.agent.wp.WindowsPhoneDevice;
import com.torlelin.image.tree.UiNode;

import imagestudio.ImageStudioApp;
import imagestudio.Messages;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/** Context menu handler for UI tree */
final class TreePopupListener extends MouseAdapter {

	/**
	 * Shared with every listener this class creates; they reach the dialog's device and other
	 * state through it.
	 */
	final PropertiesDialog dialog;

	TreePopupListener(PropertiesDialog propertiesDialog) {
		this.dialog = propertiesDialog;
	}

	private void showMenu(MouseEvent e) {
		int mouseX = e.getX();
		int mouseY = e.getY();
		final JTree tree = (JTree) e.getSource();
		// Right-clicking empty space shows no menu and leaves the selection unchanged.
		final TreePath path = tree.getPathForLocation(mouseX, mouseY);
		if (path == null) {
			// no node under the cursor
			return;
		}

		// Selects the clicked node first, so a right-click also moves the tree selection to it
		// before the menu appears.
		tree.setSelectionPath(path);

		final DefaultMutableTreeNode node = (DefaultMutableTreeNode) path
				.getLastPathComponent();
		// Dump nodes get their own menu with listeners that take a ViewNode; every other user
		// object is treated as a UiNode below.
		if (node.getUserObject() instanceof ViewNode) {
			showDumpMenu(tree, (ViewNode) node.getUserObject(), mouseX, mouseY);
			return;
		}
		final UiNode hierarchyObject = (UiNode) node.getUserObject();
		// Tree nodes without a user object get no menu.
		if (hierarchyObject == null) {
			return;
		}

		final JPopupMenu ctxMenu = new JPopupMenu();

		JMenuItem item = new JMenuItem("Ignore");
		// IGNORE
		ctxMenu.add(item);
		item.addActionListener(new IgnoreActionListener(this, hierarchyObject));

		// CONTEXT MENU
		JMenuItem extractObject = new JMenuItem(Messages.getString(
				"propertiesDialog.extractObject", new Object[0]));
		extractObject.addActionListener(new ExtractObjectListener(this));

		JMenuItem extractMultipleObjects = new JMenuItem(Messages.getString(
				"propertiesDialog.extractMultipleObjects", new Object[0]));
		extractMultipleObjects
				.addActionListener(new ExtractMultipleObjectsListener(this));
		if (!ImageStudioApp.allowExtract) {
			ctxMenu.add(extractObject);
			ctxMenu.add(extractMultipleObjects);
		}

		JMenuItem copyXpath = new JMenuItem("Copy Unique XPath");
		copyXpath.addActionListener(new CopyUniqueXPathListener(this,
				hierarchyObject));
		ctxMenu.add(copyXpath);

		JMenuItem copyXpathSkipText = new JMenuItem(
				"Copy Unique XPath (skip text)");
		copyXpathSkipText.addActionListener(new CopyUniqueXPathSkipTextListener(
				this, hierarchyObject));
		ctxMenu.add(copyXpathSkipText);

		JMenuItem apiCallItem = new JMenuItem("API Call");
		apiCallItem.addActionListener(new ApiCallActionListener(this,
				hierarchyObject));
		// The item stays disabled with no device. Otherwise it is enabled for iOS and Windows
		// Phone, and for Android only when the node is not disabled, and never for an encoded
		// node. For example, an enabled, unencoded node on an Android device enables it.
		boolean enabled = false;
		if (dialog.device != null) {
			enabled = ((dialog.device instanceof IosDeviceController | 
					dialog.device instanceof WindowsPhoneDevice)
					| (dialog.device instanceof AndroidDeviceController && !hierarchyObject
							.isDisabled())) & !hierarchyObject.isEncoded();
		}
		apiCallItem.setEnabled(enabled);
		ctxMenu.add(apiCallItem);
		dialog.repaint();
		ctxMenu.show(tree, mouseX, mouseY);
	}

	/**
	 * The menu for a node of a dump: the same items, through the dump's listeners.
	 */
	private void showDumpMenu(JTree tree, ViewNode element, int x, int y) {
		final JPopupMenu ctxMenu = new JPopupMenu();
		JMenuItem item = new JMenuItem("Ignore");
		item.addActionListener(new IgnoreElementListener(this, element));
		ctxMenu.add(item);
		JMenuItem copyXpath = new JMenuItem("Copy Unique XPath");
		copyXpath.addActionListener(new CopyUniqueXPathListener(this, element));
		ctxMenu.add(copyXpath);
		JMenuItem copyXpathSkipText = new JMenuItem("Copy Unique XPath (skip text)");
		copyXpathSkipText.addActionListener(new CopySkipTextXPathListener(this, element));
		ctxMenu.add(copyXpathSkipText);
		JMenuItem apiCallItem = new JMenuItem("API Call");
		apiCallItem.addActionListener(new ApiCallListener(this, element));
		// As for other nodes, only Android, iOS and Windows Phone devices answer it.
		apiCallItem.setEnabled(dialog.device instanceof IosDeviceController
				|| dialog.device instanceof WindowsPhoneDevice || dialog.device instanceof AndroidDeviceController);
		ctxMenu.add(apiCallItem);
		dialog.repaint();
		ctxMenu.show(tree, x, y);
	}

	/**
	 * Both press and release are checked because platforms differ on which of them is the popup
	 * trigger.
	 */
	public final void mousePressed(MouseEvent e) {
		if (e.isPopupTrigger()) {
			showMenu(e);
		}
	}

	public final void mouseReleased(MouseEvent e) {
		if (e.isPopupTrigger()) {
			showMenu(e);
		}
	}
}
