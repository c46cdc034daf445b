package imagestudio.scriptbuilder;

/**
 * Kind of a parameter of a script command.
 */
public enum ParameterType {
	STRING,
	INTEGER,
	BOOLEAN,
	ZONE,
	ELEMENT;
}
