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
	private static final ScenarioUpdater instance = new ScenarioUpdater();

	private static final String[] COLUMNS = { "Command", "Arguments" };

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
