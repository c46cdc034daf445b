/*
 * Defers a web property lookup: the resolver is asked for the named property of the device only
 * when getMessage is called.
 */
package com.torlelin.device;

import com.torlelin.logging.util.MessageSupplier;

final class LazyWebText implements MessageSupplier {
	final PropertyResolver fetcher;
	final Device d;
	final String name;

	LazyWebText(PropertyResolver fetcher, Device d, String name) {
		this.fetcher = fetcher;
		this.d = d;
		this.name = name;
	}

	@Override
	public String getMessage() {
		return fetcher.resolve(d, name);
	}
}
