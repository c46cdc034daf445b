/*
 * Styled menu whose selection state drives the menu's showInBrowserGenericMenu. On selection it
 * draws a selection-coloured border and fills the menu with one item per screen-view update. On
 * deselection it hides the border and removes the items, so the list is rebuilt each time.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import imagestudio.app.widget.infra.RenderingSupport;
import imagestudio.app.widget.infra.StyledMenu;

import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.JMenuItem;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.MatteBorder;

class ShowInBrowserMenu extends StyledMenu {
    /**
     * Both borders use the same 4,0,4,2 insets, so switching between them does not shift the
     * layout.
     */
    private final MatteBorder SELECTED_BORDER = BorderFactory.createMatteBorder(4, 0, 4, 2, UIManager.getColor("Menu.selectionBackground"));
    private final Border NOT_SELECTED_BORDER = BorderFactory.createEmptyBorder(4, 0, 4, 2);
    final AndroidScreenMenu menu;

    ShowInBrowserMenu(AndroidScreenMenu cm) {
        menu = cm;
    }

    @Override
    public void menuSelectionChanged(boolean isIncluded) {
        if (isIncluded) {
            menu.showInBrowserGenericMenu.setBorderPainted(true);
            menu.showInBrowserGenericMenu.setBorder(SELECTED_BORDER);
            if (menu.screenView != null) {
                // Example: an update count of 3 adds items built for indices 0, 1 and 2; with no
                // screen view the submenu stays empty.
                for (int inx = 0; inx < menu.screenView.getUpdateCount(); inx++) {
                    menu.showInBrowserGenericMenu.add(menu.initShowInBrowserItem(new JMenuItem(), inx));
                }
            }
        } else {
            menu.showInBrowserGenericMenu.setBorderPainted(false);
            menu.showInBrowserGenericMenu.setBorder(NOT_SELECTED_BORDER);
            menu.showInBrowserGenericMenu.removeAll();
        }
        super.menuSelectionChanged(isIncluded);
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Rendering hints are applied to the Graphics before the superclass paints.
        RenderingSupport.applyRenderingHints(g);
        super.paintComponent(g);
    }
}
