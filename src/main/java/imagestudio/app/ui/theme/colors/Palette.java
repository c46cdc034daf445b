package imagestudio.app.ui.theme.colors;

import java.awt.Color;

/** The colours of the studio's panels, tables and toolbars. */
public final class Palette {

	public static final Color BACKGROUND = new Color(0x3C3F41);
	public static final Color TABLE_BACKGROUND = Color.WHITE;
	public static final Color TOOLBAR_BACKGROUND = new Color(0xECECEC);

	private Palette() {
	}
}
