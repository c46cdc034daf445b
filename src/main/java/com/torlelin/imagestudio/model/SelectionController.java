package com.torlelin.imagestudio.model;

import com.torlelin.image.ImageObject;

/**
 * The object that the studio's views show: selecting one makes it the project's selection, and a
 * change to a selected object is passed on as the same selection again, so the views show it anew.
 */
public final class SelectionController {

	private static final SelectionController instance = new SelectionController();

	private SelectionController() {
	}

	public static SelectionController getInstance() {
		return instance;
	}

	public void objectSelected(ImageObject object) {
		ProjectController.getInstance().setSelectedObjects(object);
	}

	/**
	 * The object's name or properties changed; only an object that is selected now is passed on.
	 */
	public void objectChanged(ImageObject object) {
		ImageObject[] selection = ProjectController.getInstance().getSelectedObjects();
		for (ImageObject selected : selection) {
			if (selected.equals(object)) {
				ProjectController.getInstance().setSelectedObjects(selection);
				return;
			}
		}
	}
}
