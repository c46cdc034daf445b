/*
 * Base of the device commands. The parameters map holds the recorded inputs keyed by
 * ActionDataKey, and the results map collects screenshots, exceptions and the outcome keyed by
 * ActionStatus. execute starts a CommandRunner, which calls prepare and then performAction, and
 * waits up to 20 seconds for it. It then stores SUCCESS and a post-action screenshot, marks the
 * device when a failure was not ignored, and visits the registered monitors. prepare reads the
 * device's UI tree and keyboard state. For commands that close the keyboard on an Android device,
 * it throws CommandIgnoredException when the follower's page differs from the leader's.
 * copyForDevice builds a follower copy for another device.
 */
package com.torlelin.image.deviceactions.analyzer.actions;

import com.torlelin.device.AndroidDeviceController;
import com.torlelin.device.AbstractDevice;
import com.torlelin.device.KeyboardState;
import com.torlelin.device.mirror.Screen;
import com.torlelin.image.deviceactions.analyzer.ActionAnalyzer;
import com.torlelin.image.deviceactions.analyzer.ActionDataKey;
import com.torlelin.image.deviceactions.analyzer.ActionStatus;
import com.torlelin.image.deviceactions.analyzer.CommandIgnoredException;
import com.torlelin.image.deviceactions.analyzer.ElementListener;
import com.torlelin.image.deviceactions.analyzer.ElementVisitor;
import com.torlelin.image.multiplier.MultiplierEvent;
import com.torlelin.image.multiplier.Role;
import com.torlelin.image.tree.UiNode;
import com.torlelin.imagecache.CachedImage;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Base class for device actions.
 */
public abstract class DeviceCommand {

	/**
	 * Flag - command is ready to be executed
	 */
	volatile boolean prepared = false;

	/**
	 * Flag - command was executed successfully
	 */
	volatile boolean success = false;

	/**
	 * Flag - command was ignored
	 */
	volatile boolean ignored = false;

	/**
	 * Parameters that were discovered and recorded.
	 */
	public Map<ActionDataKey, Object> parameters = new HashMap<ActionDataKey, Object>();

	/**
	 * Results from last execution.
	 */
	public Map<ActionStatus, Object> results = Collections.synchronizedMap(new HashMap<ActionStatus, Object>());

	/**
	 * Logger
	 */
	protected final Logger _log = Logger.getLogger(DeviceCommand.class);

	/**
	 * Visitors called by notifyMonitors after execution. Adding the same visitor twice keeps a
	 * single entry.
	 */
	private Set<ElementVisitor> monitors = new HashSet<ElementVisitor>();

	/**
	 * Gets whether the action closes keyboard
	 * @return <code>true</code> should the action close keyboard,
	 * <code>false</code> otherwise
	 */
	protected boolean shouldCloseKeyboard() {
		// Subclasses return true to turn on the page-sync check in prepare.
		return false;
	}
	public final void addMonitor(final ElementVisitor monitor) {
		this.monitors.add(monitor);
	}

	/**
	 * Configures prerequisites for the action
	 */
	public abstract void configure();

	/**
	 * Prepares the action for execution.
	 */
	protected void prepare(AbstractDevice device) {
		// CommandRunner always passes null, so the DEVICE parameter is the usual source of the
		// device.
		if (device == null) {
			device = ((AbstractDevice) this.parameters.get(ActionDataKey.DEVICE));
		}
		if (device == null) {
			throw new RuntimeException("No device is set for execution");
		}
		// PRE_SCREEN is captured only once, so a retried attempt or a screenshot already stored by
		// a subclass keeps the earlier image.
		if (!this.results.containsKey(ActionStatus.PRE_SCREEN)) {
			final Screen ss = device.getScreen(false);
			this.results.put(ActionStatus.PRE_SCREEN, new CachedImage(ss.getImage()));
		}
		KeyboardState newActivity = null;
		if (device != null) {
			final UiNode xmlRoot = device.getFrame2(true);
			if (xmlRoot != null) {
				// The tree root read now replaces any earlier CONSUMER value; a null tree leaves
				// the old value in place.
				this.parameters.put(ActionDataKey.CONSUMER, xmlRoot);
			}
			// ACTIVITY is replaced only when a state can be derived from the tree, so a stale
			// state can survive a failed read.
			final KeyboardState currentActivity = ActionAnalyzer.toActivityInfo(xmlRoot);
			if (currentActivity != null) {
				this.parameters.put(ActionDataKey.ACTIVITY, currentActivity);
			}
			newActivity = currentActivity;
		}
		try {
			if (this.shouldCloseKeyboard()) {
				if (device instanceof AndroidDeviceController) {
					if ((this.parameters.get(ActionDataKey.ORIGINAL_ACTIVITY) != null) && (newActivity != null)) {
						final KeyboardState oldActivity = ((KeyboardState) this.parameters
								.get(ActionDataKey.ORIGINAL_ACTIVITY));
						final String currentActivityName = (newActivity.currentActivity == null) ? null
								: newActivity.currentActivity;
						final String oldActivityName = (oldActivity.currentActivity == null) ? null
								: oldActivity.currentActivity;
						boolean isEqual = false;
						// A missing page name on either side is treated as a match, so the check
						// passes rather than blocks.
						if ((currentActivityName == null) || (oldActivityName == null)) {
							isEqual = true;
						} else
							if (currentActivityName.equals(oldActivityName)) {
								isEqual = true;
							} else
								if (((oldActivityName.lastIndexOf('.') >= 0) && currentActivityName.endsWith(oldActivityName
										.substring(oldActivityName.lastIndexOf('.'))))
										|| currentActivityName.startsWith(oldActivityName)
										|| oldActivityName.startsWith(currentActivityName)) {// check if one of the
																												// activities is subactivity
																												// of the
																												// other
									isEqual = true;
									this._log.warn("similar activities (not equal)");
								}
						if (!isEqual) {
							throw new CommandIgnoredException(
									"Follower is not in Sync with Leader (different active pages); action will be ignored.");
						}
					}
				}
			}
		} catch (final CommandIgnoredException e) {
			throw e;
		} catch (final Exception e) {
			// silently omit
		}
	}

	/**
	 * Executes command over the device.
	 */
	public final void execute() {
		if (this.parameters.get(ActionDataKey.DEVICE) instanceof AbstractDevice) {
			final AbstractDevice theDevice = (AbstractDevice) this.parameters.get(ActionDataKey.DEVICE);
			theDevice.getDeviceInfo();
		}

		int size = 0;
		if (this.parameters.containsKey(ActionDataKey.SCROLLABLE_PARENTS_LIST)) {
			size = ((ArrayList) this.parameters.get(ActionDataKey.SCROLLABLE_PARENTS_LIST)).size();
		}
		boolean wExists = this.parameters.containsKey(ActionDataKey.WEB_ELEMENT);
		// The runner starts itself, so execution is already under way when join is called.
		final Thread runner = new CommandRunner(this);
		try {
			int timeout = 20000;
			// Waits 20000 ms; an interrupt also ends the wait early without an error.
			runner.join(timeout);
		} catch (final Exception e) {
			/* silently omit */}
		// A runner still alive is left running. A timeout exception is recorded, but the runner
		// may still change success and results afterwards.
		if (runner.isAlive()) {
			this.results.put(ActionStatus.EXECUTION_EXCEPTION,
					new RuntimeException("Reached timeout (" + (20) + " seconds)"));
		}

		// Reads success as it stands now, which is false if the runner has not finished.
		this.results.put(ActionStatus.SUCCESS, this.success);
		if (this.parameters.get(ActionDataKey.DEVICE) instanceof AbstractDevice) {
			try {
				final Screen ss = ((AbstractDevice) this.parameters.get(ActionDataKey.DEVICE)).getScreen(false);
				this.results.put(ActionStatus.POST_SCREEN, new CachedImage(ss.getImage()));
				// Only failures that were not ignored mark the device with COMMAND_FAILURE;
				// ignored commands leave the sync state unchanged.
				if (!this.success && !this.ignored) {
					((AbstractDevice) this.parameters.get(ActionDataKey.DEVICE))
							.setSyncState(MultiplierEvent.COMMAND_FAILURE);
				}
			} catch (final Exception ex) {
				this._log.error("Can't get post screen", ex);
			}
		}
		final AbstractDevice dev = (AbstractDevice) this.parameters.get(ActionDataKey.DEVICE);
		this._log.debug("Executing: " + this
				.getDescription() + " on: " + dev + " success=" + this.success + "");

		// Monitors are also visited by the runner when it finishes, so a monitor can be called
		// twice for one execution.
		this.notifyMonitors();
	}

	/**
	 * Executes action over the device.
	 * 
	 * @return whether action was performed successfully
	 */
	protected abstract boolean performAction();

	/**
	 * Gets an action description.
	 * 
	 * @return action description
	 */
	public abstract String getDescription();

	/**
	 * Builds a new command of the class stored under COMMAND_TYPE with a shallow copy of the
	 * parameters, the given device when non-null, and the FOLLOWER role. Returns null when no type
	 * is stored or it cannot be instantiated.
	 */
	public final DeviceCommand copyForDevice(final AbstractDevice device) {
		Class<? extends DeviceCommand> commandType = null;
		try {
			// A COMMAND_TYPE value that is not a Class fails the cast, is logged, and returns
			// null.
			commandType = (Class<? extends DeviceCommand>) this.parameters.get(ActionDataKey.COMMAND_TYPE);
		} catch (final Exception e) {
			this._log.error("Can't build command", e);
			return null;
		}
		if (commandType == null) {
			return null;
		}
		DeviceCommand copy = null;
		try {
			// The class needs an accessible no-argument constructor. If instantiation fails, null
			// is returned.
			copy = commandType.newInstance();
		} catch (final Exception e) {
			this._log.error("Can't instantiate command of class " + commandType, e);
			return copy;
		}
		// The copy gets its own map, but the values in it are the same objects as in the original.
		copy.parameters = new HashMap<ActionDataKey, Object>(this.parameters);
		if (device != null) {
			copy.parameters.put(ActionDataKey.DEVICE, device);
		}
		copy.parameters.put(ActionDataKey.MULTIPLIER_ROLE, Role.FOLLOWER);
		DeviceCommand.notifyListeners(copy);
		return copy;
	}

	private final static void notifyListeners(final DeviceCommand command) {
		// The listener list is copied first, so a listener may change the analyzer's list during
		// the loop without breaking the iteration.
		final List<ElementListener> listeners = new ArrayList<ElementListener>(
				ActionAnalyzer.getInstance().listeners);
		for (final ElementListener listener : listeners) {
			listener.onElementRemoved(command);
		}
	}

	/**
	 * Integer division rounds down. For example, bounds (100, 200, 50, 31) give the point (125,
	 * 215).
	 */
	public final static Point getCenter(final UiNode view) {
		return new Point(view.getBounds().x + (view.getBounds().width / 2),
				view.getBounds().y + (view.getBounds().height / 2));
	}

	/**
	 * Searches depth first: a node's own non-empty text wins over its children, and children are
	 * tried in order. Returns null if no node in the subtree has text.
	 */
	public final static String findText(final UiNode view) {
		final String text = view.getPropertyValue("text");
		if ((text != null) && !text.isEmpty()) {
			return text;
		}
		for (final UiNode v : view.getChildren()) {
			final String t = DeviceCommand.findText(v);
			if ((t != null) && !t.isEmpty()) {
				return t;
			}
		}
		return null;
	}

	/**
	 * An exception from one monitor is logged and does not stop the remaining monitors.
	 */
	protected final void notifyMonitors() {
		for (final ElementVisitor monitor : this.monitors) {
			try {
				monitor.visit(this);
			} catch (final Exception ex) {
				this._log.error("Error in monitor's ExecutionEnded()", ex);
			}
		}
	}

	@Override
	public Object clone() {
		// Same as copyForDevice with the current device kept; the result can be null.
		return this.copyForDevice(null);
	}
}
