package imagestudio.scriptbuilder;

import com.torlelin.image.agent.ElementType2;

import java.util.ArrayList;
import java.util.List;

/**
 * A command of the catalog (method, declared parameters, result) and, once it stands in a
 * scenario, a step of the script: the same command with its arguments.
 */
public class ScriptStep {
	/**
	 * The Controller method the step runs.
	 */
	public String method;
	/**
	 * Catalog versions below 2 are the old forms of a command.
	 */
	public int version = 2;
	/**
	 * ELEMENT for commands that act on an element of a zone; null for the others.
	 */
	public ElementType2 type;
	public List<ScriptParameter> parameters = new ArrayList<>();
	public ResultMode resultMode = ResultMode.NONE;
	/**
	 * The key of the response that holds the command's result.
	 */
	public String returnKey = "status";
	public ArrayList<ScriptArgument> arguments = new ArrayList<>();
	/**
	 * The screen point a recorded step was taken at; -1 when unknown.
	 */
	public int x = -1;
	public int y = -1;
	/**
	 * The name of the screenshot a recorded step was taken on, and a note on the step; null when none.
	 */
	public String screen;
	public String comment;
	/**
	 * An inactive step stays in the script but is not run.
	 */
	private boolean active = true;
	/** The step sets a capability of the session (it is replaced when the capabilities change). */
	private boolean capabilityCommand;

	public ScriptStep(String method) {
		this.method = method;
	}

	/**
	 * A new step of the given catalog command, with no arguments yet.
	 */
	public ScriptStep(ScriptStep command) {
		this.method = command.method;
		this.version = command.version;
		this.type = command.type;
		this.parameters = command.parameters;
		this.resultMode = command.resultMode;
		this.returnKey = command.returnKey;
	}

	public String getName() {
		return method;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isCapabilityCommand() {
		return capabilityCommand;
	}

	public void setCapabilityCommand(boolean capabilityCommand) {
		this.capabilityCommand = capabilityCommand;
	}

	/**
	 * The argument of the named parameter, or null.
	 */
	public ScriptArgument getArgument(String name) {
		for (ScriptArgument argument : arguments) {
			if (argument.getName().equals(name)) {
				return argument;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder(method).append('(');
		for (int i = 0; i < arguments.size(); i++) {
			if (i > 0) {
				text.append(", ");
			}
			text.append(arguments.get(i).getValue());
		}
		return text.append(')').toString();
	}
}
