package com.torlelin.image;

import imagestudio.model.ProjectModel;

/**
 * Gives the captured screen that a panel or dialog works on.
 */
public interface ProjectProvider {

	ProjectModel getProject();
}
