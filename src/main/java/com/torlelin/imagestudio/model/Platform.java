package com.torlelin.imagestudio.model;

/**
 * The kind of device a project or a device's screen panel is made for; a project stores it by
 * name in its "platform" property.
 */
public enum Platform {
	GENERIC,
	ANDROID,
	IPHONE,
	BB
}
