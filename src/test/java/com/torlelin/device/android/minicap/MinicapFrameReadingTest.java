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

	/** A reply of size 0 reads no image. */
	@Test
	public void emptyRepliesGiveNoImage() {
		byte[] empty = ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt(0).array();
		Pair<FrameBuffer, Long> frame = MinicapSession.readFrame(stream(empty));
		assertNull(frame.getLeft());
		assertEquals(Long.valueOf(0), frame.getRight());
	}

	/** A length byte over 127 is read whole, and the byte after it is left for the next read. */
	@Test
	public void bannerOver127BytesIsReadWhole() throws Exception {
		byte[] reply = new byte[201];
		reply[0] = 1;
		reply[1] = (byte) 200;
		reply[200] = 42;
		DataInputStream in = stream(reply);
		assertEquals(200, MinicapSession.readBannerFrame(in).getLeft().getBuffer().length);
		assertEquals(42, in.read());
	}
}
