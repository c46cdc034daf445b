package imagestudio.model;

import com.torlelin.image.tree.ElementTree;
import com.torlelin.imagecache.CachedImage;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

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

	/**
	 * A capture taken on a device in the given state.
	 */
	public ProjectModel(BufferedImage image, String name, DeviceState deviceState, int width, int height) {
		this(image, name, width, height);
		this.deviceState = deviceState;
	}

	public ProjectModel(CachedImage image, String name, DeviceState deviceState, int width, int height) {
		this(image.getImage(), name, deviceState, width, height);
	}

	public BufferedImage getImage() {
		return image;
	}

	/**
	 * Writes the image to the originator file; a failure throws UncheckedIOException.
	 */
	public void write() {
		File dir = originator.getAbsoluteFile().getParentFile();
		if (dir != null) {
			dir.mkdirs();
		}
		try {
			ImageIO.write(image, "png", originator);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
