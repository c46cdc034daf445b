package imagestudio.lnf;

import java.awt.Toolkit;
import java.util.Map;

/** The text rendering hints of the desktop, which the studio's custom painted text uses. */
public final class LafRendering {

	/** The desktop's font hints (antialiasing and so on), or null where the desktop gives none. */
	public static final Map<?, ?> textHints = desktopHints();

	private LafRendering() {
	}

	private static Map<?, ?> desktopHints() {
		try {
			Object hints = Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
			return hints instanceof Map ? (Map<?, ?>) hints : null;
		} catch (Exception e) {
			return null;
		}
	}
}
