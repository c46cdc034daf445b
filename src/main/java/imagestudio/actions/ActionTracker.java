package imagestudio.actions;

import org.apache.log4j.Logger;

/**
 * Records in the log the studio actions that run outside the studio's own actions (dialog
 * buttons, popup menu items), with the class that performed them.
 */
public final class ActionTracker {

	private static final Logger log = Logger.getLogger(ActionTracker.class);

	private ActionTracker() {
	}

	public static void externalActionPerformed(String actionName, Object source) {
		log.info("Action performed: " + actionName + (source == null ? "" : " (" + source.getClass().getName() + ")"));
	}
}
