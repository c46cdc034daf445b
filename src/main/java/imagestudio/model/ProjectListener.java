package imagestudio.model;

import com.torlelin.image.ImageDomain;
import com.torlelin.image.ImageObject;
import com.torlelin.imagestudio.model.Project;
import com.torlelin.utils.Callback;

/**
 * Told of the changes to the open project: opened, saved, its model, domains, objects and names.
 */
public interface ProjectListener {

	void projectOpened(Project project, Callback closeCallback);

	/**
	 * The project is being saved; false stops the save.
	 */
	boolean onSave(boolean needSave);

	void projectModelChanged(ProjectModel projectModel);

	void domainAdded(ImageDomain domain);

	void domainRemoved(ImageDomain domain);

	void objectsChanged(ImageObject[] objects);

	void nameChanged(String key);
}
