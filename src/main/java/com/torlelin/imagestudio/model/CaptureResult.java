package com.torlelin.imagestudio.model;

/**
 * The outcome of a scene capture: the scene, or why there is none.
 */
public class CaptureResult {
	private final SceneModel scene;
	private final String error;

	private CaptureResult(SceneModel scene, String error) {
		this.scene = scene;
		this.error = error;
	}

	public static CaptureResult success(SceneModel scene) {
		return new CaptureResult(scene, null);
	}

	public static CaptureResult failure(String error) {
		return new CaptureResult(null, error);
	}

	public boolean isSuccess() {
		return scene != null;
	}

	/** The captured scene, null when the capture failed. */
	public SceneModel getScene() {
		return scene;
	}

	/** Why the capture failed, null when it did not. */
	public String getError() {
		return error;
	}
}
