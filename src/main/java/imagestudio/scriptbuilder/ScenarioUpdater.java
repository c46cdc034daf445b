package imagestudio.scriptbuilder;

import com.torlelin.imagestudio.ErrorReporter;
import com.torlelin.imagestudio.model.Project;

import imagestudio.model.AppSettings;

import java.io.File;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import org.apache.log4j.Logger;

/**
 * The scenario open in the script editor, as the editor's table model: steps recorded from the
 * device screens are added here and saved to the scenario's file (by default
 * "scenarios/recorded.scenario" of the current project).
 */
public final class ScenarioUpdater extends AbstractTableModel {
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(ScenarioUpdater.class);
	private static final String[] COLUMNS = { "Command", "Arguments" };

	private static final ScenarioUpdater instance = new ScenarioUpdater();

	/**
	 * How long, in milliseconds, a recorded drag of an element takes when played.
	 */
	private static final int DRAG_TIME = 2000;

	public ScenarioFile scenario = new ScenarioFile();
	public final JTable table = new JTable(this);

	private ScenarioUpdater() {
	}

	public static ScenarioUpdater getInstance() {
		return instance;
	}

	public synchronized void addStep(ScriptStep step) {
		scenario.steps.add(step);
		scenario.modified = true;
		int row = scenario.steps.size() - 1;
		fireTableRowsInserted(row, row);
	}

	/** Inserts the step at the index of the scenario. */
	public synchronized void addCommand(ScriptStep step, int index) {
		scenario.steps.add(index, step);
		scenario.modified = true;
		fireTableRowsInserted(index, index);
	}

	/** Removes the steps that set the session's capabilities. */
	public synchronized void resetAppiumCapabilitiesCommands() {
		if (scenario.steps.removeIf(ScriptStep::isCapabilityCommand)) {
			scenario.modified = true;
			fireTableDataChanged();
		}
	}

	/**
	 * Saves the scenario; errors are reported and the scenario stays modified.
	 */
	public synchronized void save() {
		try {
			if (scenario.file == null) {
				Project project = AppSettings.getInstance().getProject();
				File dir = project != null && project.getProjectDir() != null ? new File(project.getProjectDir(), "scenarios")
						: new File(System.getProperty("user.dir"), "scenarios");
				scenario.file = new File(dir, "recorded" + ScenarioFile.EXTENSION);
			}
			scenario.save();
		} catch (RuntimeException e) {
			log.error("Failed to save the scenario", e);
			ErrorReporter.getInstance().report(e);
		}
	}

	/**
	 * Shows the scenario's steps again.
	 */
	public void updateScenario() {
		fireTableDataChanged();
	}

	/**
	 * Ends a batch of added steps: saves them and shows the scenario again.
	 */
	public void commit() {
		save();
		updateScenario();
	}

	/**
	 * The title given by the last title step of the scenario, or null.
	 */
	public synchronized String getLastTitle() {
		for (int i = scenario.steps.size() - 1; i >= 0; i--) {
			ScriptStep step = scenario.steps.get(i);
			if ("setApplicationTitle".equals(step.method) && !step.arguments.isEmpty()) {
				return step.arguments.get(0).getValue();
			}
		}
		return null;
	}

	/**
	 * Points the steps of the open scenario at the zone's new name.
	 */
	public synchronized void renameDomain(String oldName, String newName) {
		boolean changed = false;
		for (ScriptStep step : scenario.steps) {
			for (int i = 0; i < step.arguments.size() && i < step.parameters.size(); i++) {
				ScriptArgument argument = step.arguments.get(i);
				if (step.parameters.get(i).type == ParameterType.ZONE && oldName.equals(argument.getValue())) {
					argument.setValue(newName);
					changed = true;
				}
			}
		}
		if (changed) {
			scenario.modified = true;
			fireTableDataChanged();
		}
	}

	/**
	 * Renames the element a step refers to in the given zone. Returns whether the step changed.
	 */
	public static boolean fixLink(ScriptStep step, String zoneName, String oldName, String name) {
		ScriptArgument zone = null;
		ScriptArgument element = null;
		for (int i = 0; i < step.arguments.size() && i < step.parameters.size(); i++) {
			ParameterType type = step.parameters.get(i).type;
			if (type == ParameterType.ZONE && zone == null) {
				zone = step.arguments.get(i);
			} else if (type == ParameterType.ELEMENT && element == null) {
				element = step.arguments.get(i);
			}
		}
		if (zone == null || element == null || !zoneName.equals(zone.getValue()) || !oldName.equals(element.getValue())) {
			return false;
		}
		element.setValue(name);
		return true;
	}

	/**
	 * A step of the named command, its arguments given in the order of the parameters of the
	 * overload that takes that many.
	 */
	private static ScriptStep create(String method, Object... values) {
		ScriptStep command = null;
		for (ScriptStep overload : CommandCatalog.getInstance().findByName(method)) {
			if (overload.parameters.size() == values.length) {
				command = overload;
			}
		}
		ScriptStep step = command != null ? new ScriptStep(command) : new ScriptStep(method);
		for (int i = 0; i < values.length; i++) {
			String name = command != null ? command.parameters.get(i).name : "arg" + i;
			step.arguments.add(new ScriptArgument(name, String.valueOf(values[i])));
		}
		return step;
	}

	/**
	 * Checks that the element is found now.
	 */
	public static ScriptStep createStep(String zone, String element, int index) {
		return create("waitForElement", zone, element, index, 0);
	}

	public static ScriptStep createStep(String zone, String element, int index, int clickCount) {
		return create("click", zone, element, index, clickCount);
	}

	public static ScriptStep createWaitStep(String zone, String element, int index, int timeout) {
		return create("waitForElement", zone, element, index, timeout);
	}

	public static ScriptStep createStepChecked(String listDescription, String element, int index, boolean click) {
		return create("elementListSelect", listDescription, element, index, click);
	}

	public static ScriptStep createStepWithTag(String zone, String element, int index, String text) {
		return create("elementSendText", zone, element, index, text);
	}

	public static ScriptStep createDeviceStep(String deviceName) {
		return create("setDevice", deviceName);
	}

	public static ScriptStep createSetTitleStep(String title) {
		return create("setApplicationTitle", title);
	}

	/**
	 * A click on the element; an inactive step stays in the scenario but is not run.
	 */
	public static ScriptStep createClickStep(String zone, String element, int index, int clickCount, boolean active) {
		ScriptStep step = createStep(zone, element, index, clickCount);
		step.setActive(active);
		return step;
	}

	/**
	 * A click at (x, y) relative to the element's top-left corner.
	 */
	public static ScriptStep createClickOffsetStep(String zone, String element, int index, int clickCount, int x, int y,
			boolean active) {
		ScriptStep step = create("clickElementOffset", zone, element, index, clickCount, x, y);
		step.setActive(active);
		return step;
	}

	public static ScriptStep createLongClickStep(String zone, String element, int index, int clickCount) {
		return create("longClick", zone, element, index, clickCount);
	}

	/**
	 * Drags the element by (xOffset, yOffset) in DRAG_TIME milliseconds.
	 */
	public static ScriptStep createDragStep(String zone, String element, int index, int xOffset, int yOffset) {
		return create("drag", zone, element, index, xOffset, yOffset, DRAG_TIME);
	}

	/**
	 * A click at screen coordinates. screen names the screenshot the click was recorded on; it is
	 * kept with the step, as is the comment when there is one.
	 */
	public static ScriptStep createClickCoordinateStep(int x, int y, int clickCount, String screen, String comment) {
		ScriptStep step = create("clickCoordinate", x, y, clickCount);
		step.screen = screen;
		step.comment = comment;
		return step;
	}

	public static ScriptStep createLaunchStep(String activity) {
		return create("launch", activity, false, false);
	}

	/**
	 * A wheel turn at (x, y), played as a pinch: up pinches in, by amount.
	 */
	public static ScriptStep createWheelStep(boolean up, int x, int y, int amount) {
		return create("pinch", up, x, y, amount);
	}

	public static ScriptStep createSwipeStep(String direction, int offset, long time) {
		return create("swipe", direction, offset, time);
	}

	public static ScriptStep createSendTextStep(String text) {
		return create("sendText", text);
	}

	public static ScriptStep createCloseKeyboardStep() {
		return create("closeKeyboard");
	}

	@Override
	public int getRowCount() {
		return scenario.steps.size();
	}

	@Override
	public int getColumnCount() {
		return COLUMNS.length;
	}

	@Override
	public String getColumnName(int column) {
		return COLUMNS[column];
	}

	@Override
	public Object getValueAt(int row, int column) {
		ScriptStep step = scenario.steps.get(row);
		if (column == 0) {
			return step.method;
		}
		StringBuilder text = new StringBuilder();
		for (ScriptArgument argument : step.arguments) {
			if (text.length() > 0) {
				text.append(", ");
			}
			text.append(argument.getValue());
		}
		return text.toString();
	}
}
