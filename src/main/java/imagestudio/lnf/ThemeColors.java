package imagestudio.lnf;

import java.awt.Color;

import javax.swing.UIManager;

/** The colours of the current look and feel that the studio's panels draw with. */
public final class ThemeColors {

	private static final ThemeColors instance = new ThemeColors();

	/** The colour of separating lines and borders. */
	public final Color lineColor;

	private ThemeColors() {
		Color color = UIManager.getColor("Separator.foreground");
		lineColor = color != null ? color : Color.GRAY;
	}

	public static ThemeColors getInstance() {
		return instance;
	}
}
