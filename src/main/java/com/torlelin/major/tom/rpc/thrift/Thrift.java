package com.torlelin.major.tom.rpc.thrift;

import java.nio.ByteBuffer;

/**
 * Helpers shared by the MajorTom wire types.
 */
final class Thrift {
	private Thrift() {
	}

	/**
	 * The remaining bytes of the buffer, as an array of their own.
	 */
	static byte[] bytes(ByteBuffer buffer) {
		byte[] bytes = new byte[buffer.remaining()];
		buffer.duplicate().get(bytes);
		return bytes;
	}
}
