package imagestudio.actions;

/**
 * Settings of the studio's actions: unattended, the actions ask the user nothing (as while the
 * studio shuts down on the agent's request).
 */
public final class ActionSettings {
	private static final ActionSettings instance = new ActionSettings();

	private volatile boolean unatendent = false;

	private ActionSettings() {
	}

	public static ActionSettings getInstance() {
		return instance;
	}

	public boolean isUnatendent() {
		return unatendent;
	}

	public void setUnatendent(boolean unatendent) {
		this.unatendent = unatendent;
	}
}
