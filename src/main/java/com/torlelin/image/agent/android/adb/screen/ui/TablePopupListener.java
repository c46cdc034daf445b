/*
 * Shows the properties table's context menu when a mouse event is the platform's popup trigger;
 * both press and release are checked because platforms raise the trigger on different events.
 * Before showing the menu, its items are enabled according to the attribute named in the first
 * column of the selected row.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.appsetup.AppConfig;
import com.torlelin.image.tree.NodeAttribute;
import com.torlelin.config.AgentFlags;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class TablePopupListener extends MouseAdapter {
    
    private final PropertiesDialog dialog;
    
    TablePopupListener(PropertiesDialog dialog) {
        this.dialog = dialog;
    }
    
    @Override
    public void mousePressed(MouseEvent mouseevent) {
        showPopup(mouseevent);
    }
    
    @Override
    public void mouseReleased(MouseEvent mouseevent) {
        showPopup(mouseevent);
    }
    
    private void showPopup(MouseEvent mouseevent) {
        if (mouseevent.isPopupTrigger()) {
            int selectedRow = dialog.table.getSelectedRow();
            // With no selected row, no menu is shown.
            if (selectedRow < 0) {
                return;
            }
            
            String attributeName = String.valueOf(dialog.table.getValueAt(selectedRow, 0));
            
            if (attributeName != null && dialog.selectedElement != null) {
                NodeAttribute attribute = dialog.selectedElement.getAttributes().get(attributeName);
                // When AgentFlags.uftAddon is set, adding and copying are allowed even for
                // attributes the element lacks; copying also needs an enabled element, and copying
                // the XPath or adding to the filter needs an exported attribute.
                boolean valid = AgentFlags.uftAddon || attribute != null;
                
                // The add-command item keeps its state when AppConfig.isTmOnly is set.
                if (!AppConfig.isTmOnly) {
                    dialog.addCommandMenu.setEnabled(valid);
                }
                
                dialog.copyMenuItem.setEnabled(valid && !dialog.selectedElement.isDisabled());
                dialog.copyXPathMenuItem.setEnabled(attribute != null && attribute.exported);
                dialog.addToFilterMenuItem.setEnabled(attribute != null && attribute.exported);
            }
            
            dialog.popupMenu.show(mouseevent.getComponent(), mouseevent.getX(), mouseevent.getY());
        }
    }
}
