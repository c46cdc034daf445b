package imagestudio.scriptbuilder;

import java.awt.GraphicsEnvironment;

/**
 * State of the script builder that other jobs read, such as whether long jobs show a progress
 * dialog (not on a headless run).
 */
public final class ScriptBuilderState {
	private static final ScriptBuilderState instance = new ScriptBuilderState();

	public boolean showProgressDialog = !GraphicsEnvironment.isHeadless();

	private ScriptBuilderState() {
	}

	public static ScriptBuilderState getInstance() {
		return instance;
	}
}
