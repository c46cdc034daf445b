package imagestudio.scriptbuilder;

/**
 * Where the studio's script stands: how many steps its scenario holds, so the next step's index
 * is one more.
 */
public final class ScriptStatusProvider {
	private static final ScriptStatusProvider instance = new ScriptStatusProvider();

	private ScriptStatusProvider() {
	}

	public static ScriptStatusProvider getInstance() {
		return instance;
	}

	public int getStatus() {
		ScenarioUpdater updater = ScenarioUpdater.getInstance();
		synchronized (updater) {
			return updater.scenario.steps.size();
		}
	}
}
