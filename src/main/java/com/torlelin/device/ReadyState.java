package com.torlelin.device;

/**
 * Loading states of a web page as its document reports them; a name matches the reported text
 * when case is ignored.
 */
public enum ReadyState {
	INTERACTIVE,
	COMPLETE
}
