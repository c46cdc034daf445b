package imagestudio.scriptbuilder;

/**
 * The value a step gives one parameter of its command.
 */
public class ScriptArgument {
	private String name;
	private String value;

	public ScriptArgument(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return name + "=" + value;
	}
}
