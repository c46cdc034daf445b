package com.torlelin.imagestudio.model;

import com.torlelin.image.ImageDomain;
import com.torlelin.image.ImageObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The studio's project events: keeps the objects selected in the open project and tells the
 * project listeners when a zone or the selection changes.
 */
public final class ProjectController {

	private static final ProjectController instance = new ProjectController();

	private static final ImageObject[] NO_OBJECTS = new ImageObject[0];

	private final List<ProjectChangeListener> listeners = new CopyOnWriteArrayList<>();

	private ImageObject[] selectedObjects = NO_OBJECTS;

	private ProjectController() {
	}

	public static ProjectController getInstance() {
		return instance;
	}

	public void addListener(ProjectChangeListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	/**
	 * The zone's objects or their order changed; every listener is told.
	 */
	public void zoneChanged(ImageDomain zone) {
		for (ProjectChangeListener listener : listeners) {
			listener.zoneChanged(zone);
		}
	}

	/**
	 * Another zone is now the current one (null: none); every listener is told.
	 */
	public void currentZoneChanged(ImageDomain zone) {
		for (ProjectChangeListener listener : listeners) {
			listener.currentZoneChanged(zone);
		}
	}

	/**
	 * The objects now selected, the current one first; null selects nothing. Every listener is
	 * told.
	 */
	public void setSelectedObjects(ImageObject... objects) {
		ImageObject[] selection = (objects == null) ? NO_OBJECTS : objects.clone();
		synchronized (this) {
			selectedObjects = selection;
		}
		for (ProjectChangeListener listener : listeners) {
			listener.objectSelectionChanged(selection.clone());
		}
	}

	public synchronized ImageObject[] getSelectedObjects() {
		return selectedObjects.clone();
	}
}
