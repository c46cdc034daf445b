/*
 * Takes the project model from the provider once and keeps its element tree, device state, screen
 * image and source file path, so a capture works on one fixed snapshot.
 */
package com.torlelin.image;

import com.torlelin.image.tree.ElementTree;

import imagestudio.model.DeviceState;
import imagestudio.model.ProjectModel;

import java.awt.image.BufferedImage;

public final class CaptureContext
{
	final ElementTree tree;
	final DeviceState state;
	final BufferedImage image;
	final String absolutePath;

	public CaptureContext(ProjectProvider provider)
	{
		ProjectModel projectModel = provider.getProject();
		this.tree = projectModel.elementTree;
		this.state = projectModel.deviceState;
		this.image = projectModel.getImage();
		this.absolutePath = projectModel.sourceFile.getAbsolutePath();
	}
}
