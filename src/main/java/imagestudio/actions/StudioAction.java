package imagestudio.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;

import org.apache.log4j.Logger;

/**
 * Base of the studio's menu and toolbar actions: a name, an icon from the studio's resources, and
 * the work in {@link #performAction(ActionEvent)}.
 */
public abstract class StudioAction extends AbstractAction {

	private static final long serialVersionUID = 1L;

	/** Where the studio's icons are. */
	public static final String RESOURCES = "/imagestudio/resources/";

	protected static Logger _log = Logger.getLogger(StudioAction.class);

	/** The key of the action in the input and action maps of the components that bind it. */
	public final String actionName;

	/**
	 * @param name     the action's text
	 * @param iconName the icon's name in the studio's resources, without extension
	 */
	protected StudioAction(String name, String iconName) {
		super(name, iconName == null ? null : loadIcon(RESOURCES + iconName));
		this.actionName = iconName;
	}

	public static ImageIcon loadIcon(String name) {
		return IconLoader.load(name);
	}

	@Override
	public final void actionPerformed(ActionEvent event) {
		performAction(event);
	}

	public abstract void performAction(ActionEvent event);
}
