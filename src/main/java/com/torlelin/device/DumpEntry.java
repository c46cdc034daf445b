package com.torlelin.device;

import com.torlelin.device.dump.ViewNode;

/**
 * A dump that DumpProducer made, with the source text it was read from. Dumps of equal source
 * share one entry.
 */
public class DumpEntry {
	public final String source;
	public final ViewNode dump;

	public DumpEntry(String source, ViewNode dump) {
		this.source = source;
		this.dump = dump;
	}
}
