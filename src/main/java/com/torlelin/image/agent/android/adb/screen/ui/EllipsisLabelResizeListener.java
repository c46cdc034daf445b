/*
 * Reapplies the label's stored full text on every resize, so EllipsisLabel.setText recomputes the
 * cut for the new width. Shown, moved and hidden events are ignored.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

final class EllipsisLabelResizeListener implements ComponentListener {

    private EllipsisLabel label;

    EllipsisLabelResizeListener(EllipsisLabel label) {
        this.label = label;
    }

    @Override
    public final void componentShown(ComponentEvent e) {}

    @Override
    public final void componentResized(ComponentEvent e) {
        label.setText(label.text);
    }

    @Override
    public final void componentMoved(ComponentEvent e) {}

    @Override
    public final void componentHidden(ComponentEvent e) {}
}
