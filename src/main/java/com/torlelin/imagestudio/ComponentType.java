package com.torlelin.imagestudio;

/**
 * The kinds of component that are registered for a device in the ComponentRegistry.
 */
public enum ComponentType {
	VideoCore
}
