/*
 * Paints a localized hint over the text field while its flag is set, in the theme's hint color and
 * the standard text field font. A focus listener and a document listener flip the package-visible
 * flag through setPromptVisible, which repaints, and paintComponent reads the flag on every paint.
 * The field starts with the flag set because a new document is empty.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import imagestudio.BaseDialog;
import imagestudio.Messages;
import imagestudio.lnf.LafRendering;
import imagestudio.lnf.ThemeColors;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.BorderFactory;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.plaf.ComponentUI;

final class PlaceholderTextField extends UndoableTextPane
{
    private static final boolean assertionsDisabled = !PropertiesDialog.class.desiredAssertionStatus();
    private String promptText;
    private final Font promptFont;
    private final Color promptColor;
    /**
     * Package-visible so both listeners can read it directly; while true the field is expected to
     * hold no text.
     */
    boolean promptVisible;
    
    PlaceholderTextField(final PropertiesDialog dialog) {
        this.promptText = Messages.getString("filterTextField.prompt", new Object[0]);
        this.promptFont = UIManager.getFont("TextField.font");
        this.promptColor = ThemeColors.getInstance().hintColor;
        // The empty inner border adds padding, and the prompt is placed by the resulting insets,
        // so changing either shifts the hint.
        this.setBorder(new CompoundBorder(BaseDialog.fieldBorder, BorderFactory.createEmptyBorder(2, 4, 2, 2)));
        this.setPromptVisible(true);
        this.addFocusListener(new PromptFocusListener(this));
        this.getDocument().addDocumentListener(new PromptDocumentListener(this));
    }
    
    @Override
    public final boolean getScrollableTracksViewportWidth() {
        final Component parent = this.getParent();
        final ComponentUI ui = this.getUI();
        return parent == null || ui.getPreferredSize(this).width <= parent.getSize().width;
    }
    
    final void setPromptVisible(final boolean promptVisible) {
        this.promptVisible = promptVisible;
        // Without the repaint, the hint would stay or vanish only at the next unrelated paint.
        this.repaint();
    }
    
    @Override
    protected final void paintComponent(final Graphics graphics) {
        final Graphics2D graphics2D = (Graphics2D)graphics;
        if (this.promptVisible) {
            // With assertions enabled, painting the prompt over real text raises AssertionError.
            if (!PlaceholderTextField.assertionsDisabled && hasText(this.getText())) {
                throw new AssertionError();
            }
            // The normal paint runs first so the background is drawn under the hint rather than
            // over it.
            super.paintComponent(graphics2D);
            // draw the prompt over the empty field, then restore the graphics state
            final Font font = graphics2D.getFont();
            final Color color = graphics2D.getColor();
            graphics2D.setFont(this.promptFont);
            graphics2D.setColor(this.promptColor);
            final FontMetrics fontMetrics = graphics2D.getFontMetrics(this.promptFont);
            final int x = this.getInsets().left;
            // drawString takes a baseline, so the ascent is added to the top inset. With an ascent
            // of 12 and a top inset of 3, the baseline is 15 and the glyph tops sit at the inset.
            final int y = fontMetrics.getAscent() + this.getInsets().top;
            if (LafRendering.textHints != null) {
                graphics2D.addRenderingHints(LafRendering.textHints);
            }
            graphics2D.drawString(this.promptText, x, y);
            graphics2D.setFont(font);
            graphics2D.setColor(color);
        }
        else {
            super.paintComponent(graphics);
        }
    }
    
    /**
     * Null and the empty string both count as no text.
     */
    static boolean hasText(final String text) {
        return text != null && !text.isEmpty();
    }
}
