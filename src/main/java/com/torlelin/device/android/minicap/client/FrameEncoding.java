/*
 * Maps numeric frame encoding values to constants; the lookup map is built lazily on first use,
 * and any unmapped value yields UNKNOWN.
 */
package com.torlelin.device.android.minicap.client;

import com.torlelin.utils.LazyValue;

import java.util.Map;

enum FrameEncoding
{
	JPEG_REGIONS(0),
	JPEG_ALL(2),
	UNKNOWN(15);

	private static final LazyValue <Map<Integer, FrameEncoding>> msMapper = LazyValue.of( new FrameEncodingMapSupplier() );

	final int mValue;

	FrameEncoding(int value)
	{
		mValue = value;
	}

	/**
	 * For example, findByValue(1) returns UNKNOWN because no constant carries 1.
	 */
	static FrameEncoding findByValue( int value )
	{
		return msMapper.get().getOrDefault( value, UNKNOWN );
	}
}
