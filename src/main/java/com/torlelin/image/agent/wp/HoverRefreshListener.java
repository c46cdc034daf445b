/*
 * Refreshes the owning dialog's screen, passing true, each time the mouse enters the component
 * this listener is attached to. Every other mouse event is ignored.
 */
package com.torlelin.image.agent.wp;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

final class HoverRefreshListener implements MouseListener
{
    private WPScreenDialog dialog;

    HoverRefreshListener(WPScreenDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void mouseClicked(MouseEvent e) {
    }

    @Override
    public final void mouseEntered(MouseEvent e) {
        WPScreenDialog.refreshScreen(this.dialog, true);
    }

    @Override
    public final void mouseExited(MouseEvent e) {
    }

    @Override
    public final void mousePressed(MouseEvent e) {
    }

    @Override
    public final void mouseReleased(MouseEvent e) {
    }
}
