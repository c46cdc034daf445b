package com.torlelin.imagestudio.model;

import com.torlelin.image.ImageDomain;
import com.torlelin.image.ImageObject;
import com.torlelin.utils.ProgressReporter;

/**
 * Told of the changes to the open project: another project opened, the project closing, its
 * zones, scenes, test and selected objects.
 */
public interface ProjectChangeListener {

	/**
	 * The project is closing; false keeps it open.
	 */
	boolean closeProject(boolean saveRecordings);

	void currentZoneChanged(ImageDomain zone);

	void objectSelectionChanged(ImageObject[] objects);

	void projectChange(Project project, ProgressReporter progressReporter);

	void sceneChanged(Scene scene);

	void zoneChanged(ImageDomain zone);

	void zoneSaveAll();

	void testChanged(String test);
}
