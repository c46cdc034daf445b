package imagestudio.actions;

/** Base of the actions that the studio's own panels and dialogs hold. */
public abstract class BaseAction extends StudioAction {

	private static final long serialVersionUID = 1L;

	protected BaseAction(String name, String iconName) {
		super(name, iconName);
	}
}
