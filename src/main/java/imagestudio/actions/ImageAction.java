package imagestudio.actions;

import com.torlelin.image.ProjectProvider;

import imagestudio.model.ProjectModel;

import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Saves the screen image that a panel works on to a PNG file that the user chooses.
 */
public class ImageAction extends StudioAction {

	private static final long serialVersionUID = 1L;

	private final ProjectProvider provider;

	public ImageAction(ProjectProvider provider) {
		super("Save Image...", "SaveImageAction");
		this.provider = provider;
	}

	@Override
	public void performAction(ActionEvent event) {
		ProjectModel model = provider.getProject();
		if (model == null || model.getImage() == null) {
			return;
		}
		JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle((String) getValue(NAME));
		chooser.setFileFilter(new FileNameExtensionFilter("PNG images", "png"));
		chooser.setSelectedFile(new File(model.name + ".png"));
		if (chooser.showSaveDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow()) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		File target = chooser.getSelectedFile();
		if (!target.getName().toLowerCase().endsWith(".png")) {
			target = new File(target.getParentFile(), target.getName() + ".png");
		}
		try {
			ImageIO.write(model.getImage(), "png", target);
		} catch (IOException e) {
			throw new IllegalStateException("Could not save the image to " + target, e);
		}
	}
}
