package com.torlelin.image.agent.android.adb.screen.ui;

import java.awt.FontMetrics;

import javax.swing.JLabel;

final class EllipsisLabel extends JLabel {

    /**
     * Full text, kept for the tooltip and for re-fitting after a resize.
     */
    String text;

    EllipsisLabel(PropertiesDialog parent, String text) {
        super(text);
        addComponentListener( new EllipsisLabelResizeListener(this));
    }

    @Override
    public final void setText(String str){
        text = str;
        if (str != null && getFont() != null) {
            final double width = getSize().getWidth();
            final FontMetrics metrics = getFontMetrics(getFont());
            // Removes two characters per pass until text plus "..." fits with 10 px to spare,
            // or fewer than two characters are left.
            // "..." is added only if something was cut.
            while (str.length() >= 2 && metrics.stringWidth(str + "...") > width - 10) {
                str = str.substring(0, str.length() - 2);
            }
            super.setText(str + (!str.equals(text) ? "..." : ""));
            super.setToolTipText(text);
        } else {
            super.setText(str);
        }
    }
}
