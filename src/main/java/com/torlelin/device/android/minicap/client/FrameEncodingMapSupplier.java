/*
 * Builds the value-to-constant lookup that FrameEncoding caches lazily, with one entry per
 * constant keyed by its numeric value.
 */
package com.torlelin.device.android.minicap.client;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

final class FrameEncodingMapSupplier implements Supplier <Map<Integer, FrameEncoding>>
{
	@Override
	public Map<Integer, FrameEncoding> get()
	{
		final Map<Integer, FrameEncoding> map = new HashMap <>();
		for (final FrameEncoding frameEncoding : FrameEncoding.values())
		{
			map.put( frameEncoding.mValue, frameEncoding );
		}
		return map;
	}
}
