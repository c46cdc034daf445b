/*
 * Turns the object-spy view on and off. Turning it on disables conflicting toolbar controls, shows
 * a loading dialog and dumps the screen's node tree on a background thread. That thread posts
 * every UI change with invokeLater, so the tasks run on the event thread in the order they were
 * queued. On success the view draws the tree and a properties dialog opens beside the panel; a
 * failure, a cancel or closing the dialog restores the toolbar through resetHierarchyState.
 */
package com.torlelin.image.agent.appiphone;

import com.torlelin.device.NoWebInspectorDetected;
import com.torlelin.device.WebViewDumper;
import com.torlelin.image.agent.android.adb.screen.ui.PropertiesDialog;
import com.torlelin.image.ToastDuration;
import com.torlelin.image.xpath.NodeTree;
import com.torlelin.utils.Dialogs;
import com.torlelin.utils.MessageBundle;

import imagestudio.Toast;
import imagestudio.LoadingDialog;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

class HierarchyToggleListener implements ActionListener {
	final IPhoneScreenPanel panel;

	HierarchyToggleListener(IPhoneScreenPanel screenPanel) {
		panel = screenPanel;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if(panel.jbKbHierarcy.isSelected()){
			panel.jtbScale.setEnabled(false);
			panel.jbKbHome.setEnabled(false);
			panel.jbKbOrientation.addDisablingReason("In Object Spy");
			panel.jbKbKeyboard.setEnabled(false);
			final LoadingDialog loadingDialog = new LoadingDialog(panel, true, true);
			loadingDialog.setTitle("Process Screen");

			loadingDialog.setIndeterminate(true);
			loadingDialog.setHideSceneFrames(false);
			SwingUtilities.invokeLater(new ProcessScreenThread(this, "Process Screen", loadingDialog));

			new Thread(()->{
				NodeTree rootNode = null;
				boolean noWebInspectorDetected = false;
				try{
					rootNode = new NodeTree(null);	
					WebViewDumper.dump(panel.device, rootNode, loadingDialog, ()->panel.repaint());
					rootNode.addListener("panel", panel.jp);
					final NodeTree dumpedRoot = rootNode;
					// Queued before the display task below, so panel.dialog is already set when
					// that task reads it.
					SwingUtilities.invokeLater(()->{
						panel.dialog = new PropertiesDialog(panel, dumpedRoot, panel.device, panel.jp);
						dumpedRoot.addListener("dailog", panel.dialog);
					});
				}catch (NoWebInspectorDetected ex){
					noWebInspectorDetected = true;
					final NodeTree partialRoot = rootNode;
					SwingUtilities.invokeLater(()->
						panel.dialog = new PropertiesDialog(panel, partialRoot, panel.device, panel.jp));
				} catch (RuntimeException err){
					SwingUtilities.invokeLater(()->{
						if (panel.device != null && panel.device.getDeviceInfo().getAndroidVersion() <= 6){
							Toast.makeToast(MessageBundle.getString("objectSpy.IOS6.NonInstrumented.notEnabled"), ToastDuration.LENGTH_LONG).display();
						}
						resetHierarchyState();
					});
					throw err;
				}finally {
					SwingUtilities.invokeLater(()->loadingDialog.dispose());
					if(noWebInspectorDetected){
						SwingUtilities.invokeLater(()->{
							Dialogs.showMessage(MessageBundle.getString("objectSpy.noWebinspectorDetected.message"), "Failed to open Object Spy");
							resetHierarchyState();
						});
						return;
					}
				}
				final NodeTree shownRoot = rootNode;
				SwingUtilities.invokeLater(()->{
					// A cancelled loading dialog discards the dumped tree.
					if (loadingDialog.isCancled()) {
						resetHierarchyState();
						panel.jp.initScene();
						return;
					}

					panel.jp.setScreenView(shownRoot);
					panel.jp.setHierarcyMode(true);
					panel.jp.repaint();

					// Puts the dialog to the left of the panel, or to its right if that would
					// start off-screen: panel x 200 and dialog width 350 give -150, so x becomes
					// 200 plus the panel width.
					Point location = panel.getLocation();
					int x = location.x - panel.dialog.getPreferredSize().width;
					if (x < 0) {
						x = location.x + panel.getWidth();
					}
					int y = location.y;
					panel.dialog.setLocation(x, y);
					panel.dialog.setVisible(true);
					panel.dialog.addWindowListener(new HierarchyDialogCloseAdapter(this));
				});
			}).start();
		}else{
			panel.closeHierarchyView();
			resetHierarchyState();
		} 	
	}

	/**
	 * Undoes the changes made on entry; Home comes back only for version 6 or less or home-key
	 * support, and stays off with no device.
	 */
	final void resetHierarchyState() {
		panel.jbKbHierarcy.setSelected(false);
		panel.jtbScale.setEnabled(true);
		if(panel.device != null){
			panel.jbKbHome.setEnabled(panel.device.getDeviceInfo().getAndroidVersion() <= 6 || panel.device.isHomeKeySupported());	
		} else {
			panel.jbKbHome.setEnabled(false);
		}

		panel.jbKbOrientation.removeDisablingReason("In Object Spy");
		panel.jbKbKeyboard.setEnabled(true);
	}
}
