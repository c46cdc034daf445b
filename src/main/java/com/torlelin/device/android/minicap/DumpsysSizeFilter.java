/*
 * Line acceptor for an asynchronous dumpsys run: it hands each non-empty line to the poller's size
 * parser and stores any size found.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.utils.ProtectedByteArrayBuffer;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import org.apache.commons.lang.StringUtils;

class DumpsysSizeFilter implements Predicate<ProtectedByteArrayBuffer> {

	final MinicapOrientationPoller owner;
	final AtomicReference<String> reference;
	DumpsysSizeFilter(MinicapOrientationPoller owner, AtomicReference<String> ref) {
		this.owner = owner;
		this.reference = ref;
	}

	@Override
	public boolean test(ProtectedByteArrayBuffer line) {
		return onDumpsysLine(line);
	}
	
	public boolean onDumpsysLine(ProtectedByteArrayBuffer line) {
		if (line.isEmpty()) {
			return false;
		}
		// Passes false so that lines without a size do not each log a warning.
		String result = owner.parseDisplaySize(line.toString(), false);
		// The reference is set only when a size was parsed, and the returned value reports exactly
		// that.
		return owner.runIf(!StringUtils.isEmpty(result), () -> reference.set(result));
	}
}
