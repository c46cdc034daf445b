package com.torlelin.device.instrumentation.ios;

/**
 * Word size of a Mach-O object file.
 */
public enum ObjectFormat {
	OBJ32,
	OBJ64
}
