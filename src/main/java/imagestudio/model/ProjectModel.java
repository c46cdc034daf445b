package imagestudio.model;

import com.torlelin.image.tree.ElementTree;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * A captured screen of the project: its image, the element tree and device state it was taken
 * with, and the file its image is kept in (the originator, whose name the extracted images
 * refer to).
 */
public class ProjectModel {
	public final String name;
	public final int width;
	public final int height;
	public DeviceState deviceState;
	public ElementTree elementTree;
	/**
	 * The file the model was loaded from, or null for a new capture.
	 */
	public File sourceFile;
	public File originator;
	private BufferedImage image;

	public ProjectModel(BufferedImage image, String name, int width, int height) {
		this.image = image;
		this.name = name;
		this.width = width;
		this.height = height;
		this.originator = new File(name + ".png");
	}

	public BufferedImage getImage() {
		return image;
	}

	/**
	 * Writes the image to the originator file.
	 */
	public void write() throws IOException {
		File dir = originator.getAbsoluteFile().getParentFile();
		if (dir != null) {
			dir.mkdirs();
		}
		ImageIO.write(image, "png", originator);
	}
}
