package imagestudio.model;

import com.torlelin.recorder.ImageData;

import java.io.File;
import java.util.ArrayList;

import javax.swing.AbstractListModel;

/**
 * Makes models of captured screens and keeps them, in the order they came, with the current one;
 * as a list model it shows them in the studio.
 */
public final class ProjectManager extends AbstractListModel<ProjectModel> {
	private static final long serialVersionUID = 1L;
	private static final ProjectManager instance = new ProjectManager();

	public final ArrayList<ProjectModel> models = new ArrayList<>();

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
		ProjectModel model = new ProjectModel(data.image, nextName(), width, height);
		model.deviceState = data.type;
		model.elementTree = data.source;
		model.sourceFile = sourceFile != null ? sourceFile : model.originator;
		ProjectModelRepository.getInstance().add(model);
		models.add(model);
		currentProject = model;
		refresh();
	}

	/**
	 * A new capture name, unique in the session.
	 */
	public synchronized String nextName() {
		return "capture" + (++counter) + "_" + System.currentTimeMillis();
	}

	/**
	 * Makes the model at that index of the list the current one.
	 */
	public synchronized void setSelectedIndex(int index) {
		currentProject = models.get(index);
	}

	/**
	 * Shows the list again after models were added or removed.
	 */
	public void refresh() {
		fireContentsChanged(this, 0, Math.max(0, models.size() - 1));
	}

	@Override
	public synchronized int getSize() {
		return models.size();
	}

	@Override
	public synchronized ProjectModel getElementAt(int index) {
		return models.get(index);
	}

	public synchronized ProjectModel getCurrentProject() {
		return currentProject;
	}
}
