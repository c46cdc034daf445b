package imagestudio.scriptbuilder;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the scenario files of a folder.
 */
public class ScriptFileFilter implements FilenameFilter {

	public ScriptFileFilter(ScenarioUpdater updater) {
	}

	@Override
	public boolean accept(File dir, String name) {
		return name.toLowerCase().endsWith(ScenarioFile.EXTENSION);
	}
}
