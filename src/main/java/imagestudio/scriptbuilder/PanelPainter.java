package imagestudio.scriptbuilder;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * Paints over a panel of the script builder the look of its state: a disabled panel is veiled in
 * the panel's background color, so that its content shows faded.
 */
public final class PanelPainter {

	private static final PanelPainter instance = new PanelPainter();

	private PanelPainter() {
	}

	public static PanelPainter getInstance() {
		return instance;
	}

	public void paintPanel(Graphics g, boolean enabled) {
		if (enabled) {
			return;
		}
		Rectangle clip = g.getClipBounds();
		if (clip == null) {
			return;
		}
		Color old = g.getColor();
		g.setColor(new Color(246, 246, 246, 160));
		g.fillRect(clip.x, clip.y, clip.width, clip.height);
		g.setColor(old);
	}
}
