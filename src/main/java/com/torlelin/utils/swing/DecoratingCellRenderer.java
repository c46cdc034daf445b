/*
 * List renderer that lets a delegate draw each cell. For values the subclass marks as decorated,
 * it adds a grey header label showing the value's text above that cell. A single wrapper panel is
 * reused for every decorated cell, and its children are rebuilt on each call. This works because
 * Swing paints a renderer component at once and then discards it for the next cell.
 */
package com.torlelin.utils.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

public abstract class DecoratingCellRenderer implements ListCellRenderer<Object> {

	private ListCellRenderer<? super Object> delegate;
	private JPanel wrapperPanel = new JPanel(new BorderLayout());
	
	public DecoratingCellRenderer(ListCellRenderer<? super Object> delegate) {
		this.delegate = delegate;
	}


	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		Component c = delegate.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		// Index -1 is how a JComboBox asks for its closed, selected-value display, so the header
		// appears only in the drop-down list.
		if (index == -1 || !isDecorated(value)) {
			return c;
		}

		JPanel panel = new JPanel();
		JLabel jbb = new JLabel(value.toString());
		// Near-black text, with RGB 10,10,10, on the light grey RGB 230,230,230 set below.
		jbb.setForeground(new Color(10, 10, 10));
		panel.add(jbb);

		panel.setBackground(new Color(230, 230, 230));
		panel.setEnabled(false);
		
		// Without clearing, components from earlier cells would pile up in the shared wrapper.
		wrapperPanel.removeAll();
		// With no constraint, BorderLayout places the delegate's component in the center, under
		// the NORTH header.
		wrapperPanel.add(c);
		wrapperPanel.add(panel, BorderLayout.NORTH);
		return wrapperPanel;
	}

	public abstract boolean isDecorated(Object value);
}
