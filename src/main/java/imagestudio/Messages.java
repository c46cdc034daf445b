package imagestudio;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Window;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import com.torlelin.utils.MessageBundle;

import com.torlelin.appconfig.AppConfiguration;

/**
 * The studio's texts (from the program's message bundle) and the small window helpers that go
 * with showing them: the desktop check before a file or page is opened, and file choosers that
 * remember their folder in the settings.
 */
public final class Messages {

	private static final String SETTING_KEY = "imagestudio.fileChooser.settingKey";

	private Messages() {
	}

	public static String getString(String key, Object... args) {
		return MessageBundle.getString(key, args);
	}

	public static String[] getStringArray(String key) {
		return MessageBundle.getStringArray(key);
	}

	/** Makes sure this platform can hand files and pages to the desktop before one is opened. */
	public static void prepareDesktop() {
		if (!Desktop.isDesktopSupported()) {
			throw new UnsupportedOperationException("Opening files and pages is not supported on this platform");
		}
	}

	public static void beforeDesktopOpen() {
		prepareDesktop();
	}

	public static void refresh() {
		prepareDesktop();
	}

	public static void load() {
		prepareDesktop();
	}

	/** The window that holds the component (the component itself when it is a window). */
	public static Window findWindow(Component component) {
		if (component == null || component instanceof Window) {
			return (Window) component;
		}
		return SwingUtilities.getWindowAncestor(component);
	}

	public static boolean isDescendant(Component component, Component ancestor) {
		return component != null && ancestor != null && SwingUtilities.isDescendingFrom(component, ancestor);
	}

	/**
	 * A file chooser that opens in the folder last chosen under the setting key, else in the given
	 * folder.
	 */
	public static JFileChooser createFileChooser(String settingKey, String defaultDirectory) {
		String directory = settingKey == null ? null : AppConfiguration.getInstance().getProperty(settingKey);
		if (directory == null || !new File(directory).isDirectory()) {
			directory = defaultDirectory;
		}
		JFileChooser chooser = directory == null ? new JFileChooser() : new JFileChooser(directory);
		chooser.putClientProperty(SETTING_KEY, settingKey);
		return chooser;
	}

	public static void prepareFileChooser(JFileChooser chooser) {
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setMultiSelectionEnabled(false);
	}

	/** Stores the chosen file's folder under the chooser's setting key once the user approves. */
	public static void applyFileChooserSettings(JFileChooser chooser) {
		final Object settingKey = chooser.getClientProperty(SETTING_KEY);
		if (settingKey == null) {
			return;
		}
		chooser.addActionListener(e -> {
			if (JFileChooser.APPROVE_SELECTION.equals(e.getActionCommand()) && chooser.getSelectedFile() != null) {
				File parent = chooser.getSelectedFile().getAbsoluteFile().getParentFile();
				if (parent != null) {
					AppConfiguration.getInstance().setProperty(settingKey.toString(), parent.getAbsolutePath());
				}
			}
		});
	}
}
