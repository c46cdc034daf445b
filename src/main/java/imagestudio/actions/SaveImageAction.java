package imagestudio.actions;

import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Saves an image file under a name that the user chooses, in the given format ("png"); a name
 * without that extension gets it.
 */
public class SaveImageAction extends StudioAction {

	private static final long serialVersionUID = 1L;

	private final String format;
	private final File source;

	/**
	 * @param name     the action's text, also the title of the file chooser
	 * @param iconName the icon's name in the studio's resources, or null
	 * @param format   the image format to write, which is also the file extension
	 * @param source   the image file to save
	 */
	public SaveImageAction(String name, String iconName, String format, File source) {
		super(name, iconName);
		this.format = format;
		this.source = source;
	}

	@Override
	public void performAction(ActionEvent event) {
		JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle((String) getValue(NAME));
		chooser.setFileFilter(new FileNameExtensionFilter(format.toUpperCase() + " images", format));
		if (source != null) {
			chooser.setSelectedFile(new File(source.getName()));
		}
		if (chooser.showSaveDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow()) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		File target = chooser.getSelectedFile();
		if (!target.getName().toLowerCase().endsWith("." + format.toLowerCase())) {
			target = new File(target.getParentFile(), target.getName() + "." + format);
		}
		try {
			BufferedImage image = ImageIO.read(source);
			if (image == null) {
				throw new IOException("Not an image: " + source);
			}
			ImageIO.write(image, format, target);
		} catch (IOException e) {
			throw new IllegalStateException("Could not save the image to " + target, e);
		}
	}
}
