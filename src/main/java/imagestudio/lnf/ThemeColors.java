package imagestudio.lnf;

import java.awt.Color;

import javax.swing.UIManager;

/** The colours of the current look and feel that the studio's panels draw with. */
public final class ThemeColors {

	private static final ThemeColors instance = new ThemeColors();

	/** The colour of separating lines and borders. */
	public final Color lineColor;

	/** The colour of hint text shown in empty input fields. */
	public final Color hintColor;

	private ThemeColors() {
		Color color = UIManager.getColor("Separator.foreground");
		lineColor = color != null ? color : Color.GRAY;
		Color hint = UIManager.getColor("TextField.inactiveForeground");
		hintColor = hint != null ? hint : Color.GRAY;
	}

	public static ThemeColors getInstance() {
		return instance;
	}
}
