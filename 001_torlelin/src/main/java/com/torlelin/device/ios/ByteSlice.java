package com.torlelin.device.ios;

/** Slice of a byte array.
 *
 */
public class ByteSlice {
	/**The backing array, the valid data starts at offset. */
	public byte array[];
	/**Offset in the array of the first byte that represents valid data. */
	public int offset;

	public ByteSlice(byte array[]) {
		super();
		this.array = array;
		offset = 0;
	}

	/**
	 * No length is kept; where the valid data ends depends on the producer.
	 */
	public ByteSlice(byte array[], int offset) {
		super();
		this.array = array;
		this.offset = offset;
	}
}
