/*
 * Wraps another list cell renderer and, for rows a subclass picks, stacks the delegate's component
 * above a grey panel that shows the value's text. Other rows, and index -1, get the delegate's
 * component unchanged.
 */
package com.torlelin.utils.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

public abstract class HighlightingListCellRenderer implements ListCellRenderer<Object> {

    private ListCellRenderer<? super Object> delegate;
    /**
     * One panel is reused for every highlighted row, so it is emptied before each use.
     */
    private JPanel highlightPanel = new JPanel(new BorderLayout());

    public HighlightingListCellRenderer(ListCellRenderer<? super Object> delegate) {
        this.delegate = delegate;
    }
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        Component component = delegate.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        // Index -1, which Swing uses for rendering outside a list row such as a combo box's closed
        // display, is never highlighted.
        if (index != -1 && shouldHighlight(list, value, index)) {
            JPanel jPanel = new JPanel();
            JLabel label = new JLabel(value.toString());
            label.setForeground(new Color(10, 10, 10));
            jPanel.add(label);
            jPanel.setBackground(new Color(230, 230, 230));
            jPanel.setEnabled(false);
            highlightPanel.removeAll();
            highlightPanel.add(component, BorderLayout.NORTH);
            highlightPanel.add(jPanel, BorderLayout.CENTER);
            return highlightPanel;
        }
        return component;
    }

    protected abstract boolean shouldHighlight(JList<?> list, Object value, int index);


}
