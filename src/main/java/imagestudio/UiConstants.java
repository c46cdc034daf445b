package imagestudio;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

/**
 * Constants of the studio's windows.
 */
public final class UiConstants {

	/** No border: a window's root pane drawn without a frame line. */
	public static final Border EMPTY_BORDER = BorderFactory.createEmptyBorder();

	private UiConstants() {
	}
}
