/*
 * A frame entry built from an offset and a size; FrameBuffer.addFrame creates one for each frame.
 */
package com.torlelin.device.android.minicap;

class Frame
{
	Frame(int mOffset, int mSize)
	{
	}
}
