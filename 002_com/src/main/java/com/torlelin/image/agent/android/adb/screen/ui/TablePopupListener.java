/*
 * Shows the properties table's context menu on a popup-trigger mouse event, after enabling its
 * items to match the attribute in the selected row. The key in column 0 of that row is looked up
 * in the selected element's attributes. Add-command and copy need that attribute or debug mode.
 * Copy-XPath and add-to-filter need the attribute to exist and be exported.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.image.tree.NodeAttribute;

import imagestudio.ImageStudioApp;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class TablePopupListener extends MouseAdapter {

    private PropertiesDialog dialog;

    TablePopupListener(PropertiesDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Both press and release are routed here because platforms differ in which of the two events
     * reports isPopupTrigger.
     */
    @Override
    public final void mousePressed(final MouseEvent e) {
        showPopupMenu(e);
    }

    @Override
    public final void mouseReleased(final MouseEvent e) {
        showPopupMenu(e);
    }

    private void showPopupMenu(final MouseEvent e) {
        if (e.isPopupTrigger()) {
            int row;
            // With no row selected, no menu is shown at all.
            if ((row = dialog.table.getSelectedRow()) < 0) {
                return;
            }

            final String key;
            if ((key = String.valueOf(dialog.table.getValueAt(row, 0))) != null && dialog.selectedElement != null) {
                final NodeAttribute attribute = dialog.selectedElement.getAttributes().get(key);
                final boolean enable = ImageStudioApp.debugMode || attribute != null;
                dialog.addCommandMenu.setEnabled(enable);
                dialog.copyMenuItem.setEnabled(enable);
                dialog.copyXPathMenuItem.setEnabled(attribute != null && attribute.exported);
                dialog.addToFilterMenuItem.setEnabled(attribute != null && attribute.exported);
            }
            dialog.popupMenu.show(e.getComponent(), e.getX(), e.getY());
        }
    }
}
