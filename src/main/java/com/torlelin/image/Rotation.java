package com.torlelin.image;

/**
 * Rotation angles.
 */
public enum Rotation {
	/**
	 * Declaration order is not angle order; _0 has the last ordinal.
	 */
	_90, _180, _270, _0
}
