/*
 * Acceptor for the adb fallback in OldOrientationPoller.readDisplaySize. Each non-empty buffer is
 * parsed with warnings off, since partial output may not hold the size yet. The first non-empty
 * result is stored in resultRef, and returning true ends the wait.
 */
package com.torlelin.device.android.minicap.displaysize;

import com.torlelin.utils.ProtectedByteArrayBuffer;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import org.apache.commons.lang.StringUtils;

class DisplaySizeFilter implements Predicate<ProtectedByteArrayBuffer>
{
	final AtomicReference	resultRef;

	final OldOrientationPoller outer;
	
	DisplaySizeFilter(OldOrientationPoller outer, AtomicReference resultRef)
	{
		this.outer = outer;
		this.resultRef = resultRef;
	}

	public boolean acceptOutput(ProtectedByteArrayBuffer buffer)
	{
		if (buffer.isEmpty())
			return false;

		final String result = outer.parseDisplaySize(buffer.toString(), false);

		return outer.runIf(!StringUtils.isEmpty(result), () -> resultRef.set(result));
	}

	@Override
	public boolean test(ProtectedByteArrayBuffer buffer)
	{
		return acceptOutput(buffer);
	}

}
