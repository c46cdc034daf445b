package imagestudio.model;

/**
 * The kind of device (or screen view) that an image, a recording or a screen window comes from.
 * The names are stored in project files (see ImageEntry's "originator"), so they stay as they are.
 */
public enum DeviceState {
	/** No device (an image that was not taken from a device). */
	b,
	NONE,
	DEFAULT,
	DESKTOP,
	CONNECTED,
	LARGE,
	ANDROID,
	IOS,
	APP_IPHONE,
	BLACKBERRY,
	WINDOWS_PHONE
}
