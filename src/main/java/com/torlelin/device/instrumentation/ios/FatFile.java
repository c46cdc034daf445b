/*
 * Wraps an opened fat (multi-architecture) Mach-O file, holding the shared file handle and byte
 * order that the header and arch readers use, plus the slices the header builds.
 */
package com.torlelin.device.instrumentation.ios;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;
import java.util.List;

class FatFile {

	RandomAccessFile raf;

	ByteOrder byteOrder;

	private FatHeader header;

	List<MachOReader2> slices;

	FatFile(RandomAccessFile raf, ByteOrder byteOrder) throws IOException {
		this.raf = raf;
		this.byteOrder = byteOrder;
		// raf and byteOrder must be assigned first, because building the FatHeader reads the file
		// right away.
		this.header = new FatHeader(this);
	}

	public ByteOrder getByteOrder() {
		return byteOrder;
	}

	public FatHeader getHeader() {
		return header;
	}

	public List<MachOReader2> getSlices() {
		return slices;
	}

}
