/*
 * Swing form panel that rebuilds its children from an ordered field-to-value map, one component
 * per entry in map order, and disables itself when given no map. Painting adds a shared painter
 * pass driven by that enabled state.
 */
package com.torlelin.capabilities;

import com.torlelin.lcmt.form.model.FieldValue;
import com.torlelin.lcmt.form.model.FormField;
import com.torlelin.lcmt.form.ui.field.FieldDescriptor;
import com.torlelin.lcmt.form.ui.panel.FormPanel;
import com.jgoodies.forms.layout.FormLayout;

import imagestudio.app.components.ComponentFactory;
import imagestudio.scriptbuilder.PanelPainter;

import java.awt.Color;
import java.awt.Graphics;
import java.util.LinkedHashMap;
import java.util.Map;

public class FieldsPanel extends FormPanel {
    /**
     * Built once in the constructor and handed to every FieldDescriptor, so all rows share nine
     * columns and two rows.
     */
    FormLayout fieldLayout;

    public FieldsPanel() {
        super();
        setBackground(new Color(246, 246, 246));
        final String cols = "right:3dlu, " +
                "   center:0px, " +
                "   10px, " +
                "  fill:50dlu, " +
                "     fill:100dlu:grow, " +
                "   fill:150dlu, " +
                "   fill:1px, " +
                "   1px, " +
                "  center:1px";

        final String rows = "center:pref:grow,   pref:grow ";

        fieldLayout = new FormLayout(cols, rows);
    }


    @Override
    public void update(LinkedHashMap<FormField, FieldValue> map) {
        // Old components are removed first so each update replaces rather than appends; a null map
        // leaves the panel empty and disabled, an empty map leaves it empty but enabled.
        removeAll();
        if (map != null) {
            for (Map.Entry<FormField, FieldValue> entry : map.entrySet()) {
                add(ComponentFactory.createComponent(FieldDescriptor.create(entry.getKey(), entry.getValue(), fieldLayout)));
            }
        }
        setEnabled(map != null);
        revalidate();
    }


    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // Runs after the default paint, so the enabled flag set in update changes how the panel is
        // drawn.
        PanelPainter.getInstance().paintPanel(g, isEnabled());
    }
}
