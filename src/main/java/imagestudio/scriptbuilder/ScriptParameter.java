package imagestudio.scriptbuilder;

/**
 * One declared parameter of a script command.
 */
public class ScriptParameter {
	public String name;
	public ParameterType type;
	/**
	 * Null when the parameter has no default.
	 */
	public String defaultValue;

	public ScriptParameter(String name, ParameterType type, String defaultValue) {
		this.name = name;
		this.type = type;
		this.defaultValue = defaultValue;
	}
}
