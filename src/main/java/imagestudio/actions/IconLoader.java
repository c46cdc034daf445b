package imagestudio.actions;

import java.net.URL;

import javax.swing.ImageIcon;

/**
 * Loads the studio's icons from the class path. A name is given without its extension
 * ("/imagestudio/resources/ico_home"); the PNG, then the GIF of that name is taken. An icon that
 * is not there gives an empty icon, so a window shows without it.
 */
public final class IconLoader {

	private static final String[] EXTENSIONS = { ".png", ".gif" };

	private IconLoader() {
	}

	public static ImageIcon load(String name) {
		for (String extension : EXTENSIONS) {
			URL url = IconLoader.class.getResource(name.endsWith(extension) ? name : name + extension);
			if (url != null) {
				return new ImageIcon(url);
			}
		}
		return new ImageIcon();
	}

	public static ImageIcon getIcon(String name) {
		return load(name);
	}

	public static ImageIcon loadIcon(String name) {
		return load(name);
	}
}
