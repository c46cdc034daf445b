package com.torlelin.device;

/**
 * Declares no members; being package-private, it is usable only within com.torlelin.device.
 */
class WebDumpMarker {

}
