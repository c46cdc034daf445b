/*
 * Reads the fat header from offset zero: the magic, the arch count, then one FatArch record per
 * arch. It then creates a MachOReader2 for each arch and stores them in the owning FatFile's
 * slices list.
 */
package com.torlelin.device.instrumentation.ios;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class FatHeader {

	int magic;
	int archCount;
	List<FatArch> arches;
	final FatFile fatFile;

	FatHeader(FatFile fatFile) throws IOException {
		this.fatFile = fatFile;

		readHeader();
	}

	private void readHeader() throws IOException {
		fatFile.raf.seek(0);

		magic = MachOReader.readInt(fatFile.raf, fatFile.byteOrder);
		archCount = MachOReader.readInt(fatFile.raf, fatFile.byteOrder);
		this.arches = new ArrayList<>(archCount);
		this.fatFile.slices = new ArrayList<>(archCount);
		for (int i = 0; i < archCount; i++) {
			final FatArch arch = new FatArch(fatFile);
			arch.read();
			arches.add(arch);
		}
		// All arch records are read first, because FatArch.read takes each record from the current
		// position of the shared file in sequence.
		for (FatArch arch : arches) {
			fatFile.slices.add(new MachOReader2(fatFile.raf, arch));
		}
	}

}
