package com.torlelin.device.dump;

/**
 * Holds the code location that a dump request names when its caller gives none.
 */
public final class DumpCodeLocs {

	private DumpCodeLocs() {
	}

	public static CodeLoc getDefault() {
		return CodeLoc.CL0001;
	}
}
