package imagestudio.model;

import com.torlelin.recorder.ImageData;

import java.io.File;

/**
 * Makes models of captured screens and keeps the current one.
 */
public final class ProjectManager {
	private static final ProjectManager instance = new ProjectManager();

	private ProjectModel currentProject;
	private int counter = 0;

	private ProjectManager() {
	}

	public static ProjectManager getInstance() {
		return instance;
	}

	/**
	 * Makes a model of the captured screen, registers it and makes it the current one. Width
	 * and height not set (-1) are taken from the image.
	 */
	public synchronized void load(ImageData data, File sourceFile) {
		int width = data.width >= 0 ? data.width : data.image.getWidth();
		int height = data.height >= 0 ? data.height : data.image.getHeight();
		ProjectModel model = new ProjectModel(data.image, "capture" + (++counter) + "_" + System.currentTimeMillis(), width, height);
		model.deviceState = data.type;
		model.elementTree = data.source;
		model.sourceFile = sourceFile != null ? sourceFile : model.originator;
		ProjectModelRepository.getInstance().add(model);
		currentProject = model;
	}

	public synchronized ProjectModel getCurrentProject() {
		return currentProject;
	}
}
