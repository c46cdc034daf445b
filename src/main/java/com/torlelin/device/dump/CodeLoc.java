package com.torlelin.device.dump;

/**
 * Marks the place in the code that asks a device for a UI dump, so that dumps can be told apart
 * in logs.
 */
public enum CodeLoc {
	CL0001,
	CL0002,
	CL0004,
	CL0023,
	CL0024,
	CL0025,
	CL0026,
	CL0027,
	CL0082,
	CL0083,
	CL0084,
	CL0085,
	CL0086,
	CL0087,
	CL0088,
	CL0089,
	CL0090,
	CL0091,
	CL0092,
	CL0093,
	CL0094,
	CL0095,
	CL0096,
	CL0097,
	CL0098,
	CL0099,
	CL0100,
	CL0101,
	CL0102,
	CL0120,
	CL0126,
	CL0132,
	CL0133,
	CL0136,
	CL0137,
	CL0138,
	CL0139,
	CL0140
}
