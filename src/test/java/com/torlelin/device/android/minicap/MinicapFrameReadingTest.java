package com.torlelin.device.android.minicap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.Test;

public class MinicapFrameReadingTest {

	private static DataInputStream stream(byte[] bytes) {
		return new DataInputStream(new ByteArrayInputStream(bytes));
	}

	/** The reply to a JPEG request: size, image bytes, decimal timestamp, then frame offsets. */
	@Test
	public void jpegReplyGivesImageAndTimestamp() {
		byte[] jpeg = { (byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9 };
		ByteBuffer reply = ByteBuffer.allocate(4 + jpeg.length + 1 + 3 + 1 + 4).order(ByteOrder.nativeOrder());
		reply.putInt(jpeg.length).put(jpeg).put((byte) 3).put("125".getBytes()).put((byte) 1);
		reply.putShort((short) 0).putShort((short) jpeg.length);
		Pair<FrameBuffer, Long> frame = MinicapSession.readFrame(stream(reply.array()));
		assertArrayEquals(jpeg, frame.getLeft().getBuffer());
		assertEquals(Long.valueOf(125), frame.getRight());
	}

	@Test
	public void bannerKeepsVersionAndLengthInFront() {
		byte[] banner = { 1, 6, 10, 20, 30, 40, 99 };
		assertArrayEquals(new byte[] { 1, 6, 10, 20, 30, 40 }, MinicapSession.readBannerFrame(stream(banner)).getLeft().getBuffer());
	}

	/** A reply of size 0 and a banner whose length byte is over 127 read no image. */
	@Test
	public void emptyRepliesGiveNoImage() {
		byte[] empty = ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt(0).array();
		Pair<FrameBuffer, Long> frame = MinicapSession.readFrame(stream(empty));
		assertNull(frame.getLeft());
		assertEquals(Long.valueOf(0), frame.getRight());
		assertNull(MinicapSession.readBannerFrame(stream(new byte[] { 1, (byte) 200, 5 })).getLeft().getBuffer());
	}
}
