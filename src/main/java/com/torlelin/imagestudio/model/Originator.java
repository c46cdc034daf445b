package com.torlelin.imagestudio.model;

/**
 * The kind of device that an object, a recording or a search result came from.
 */
public enum Originator {
	UNKNOWN,
	ANDROID,
	IPHONE,
	WINDOWS_PHONE,
	BLACKBERRY
}
