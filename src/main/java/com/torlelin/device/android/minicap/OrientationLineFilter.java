/*
 * Startup acceptor for the orientation monitor script: it stores the first non-empty line other
 * than a lone "*" and accepts it.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.utils.ProtectedByteArrayBuffer;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

class OrientationLineFilter implements Predicate<ProtectedByteArrayBuffer> {
	
	final ShellOrientationPoller owner;
	final AtomicReference<String> reference;
	OrientationLineFilter(ShellOrientationPoller owner, AtomicReference<String> ref) {
		this.owner = owner;
		this.reference = ref;
	}

	@Override
	public boolean test(ProtectedByteArrayBuffer line) {
		String out;
		// A bare "*" is skipped, so runMonitor sees the first line that carries an orientation,
		// such as "*P".
		if (line == null || line.isEmpty() || "*".equals(out = line.toString())) {
			return false;
		} else {
			reference.set(out);
			line.markDiscarded();
			return true;
		}
	}
}
