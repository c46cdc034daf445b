package com.torlelin.device.instrumentation.ios;

import java.io.IOException;

class FatArch {

	int cpuType; // cpu specifier (int)

	int cpuSubType; // machine specifier (int)

	int offset; // file offset to this object file

	int size; // size of this object file

	int align; // alignment as a power of 2

	final FatFile fatFile;

	FatArch(FatFile fatFile) {
		this.fatFile = fatFile;
	}

	final void read() throws IOException {
		cpuType = MachOReader.readInt(fatFile.raf, fatFile.byteOrder);
		cpuSubType = MachOReader.readInt(fatFile.raf, fatFile.byteOrder);
		offset = MachOReader.readInt(fatFile.raf, fatFile.byteOrder);
		size = MachOReader.readInt(fatFile.raf, fatFile.byteOrder);
		align = MachOReader.readInt(fatFile.raf, fatFile.byteOrder);
	}

}
