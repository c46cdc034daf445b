package imagestudio.scriptbuilder;

/**
 * Whether a script command gives a value back: NONE gives only its status, VALUE gives a value
 * under the command's return key.
 */
public enum ResultMode {
	NONE,
	VALUE;
}
