/*
 * Type and byte size of one Mach-O load command, read as two ints at the owning reader's current
 * file position.
 */
package com.torlelin.device.instrumentation.ios;

import java.io.IOException;

class LoadCommand {
	int command;
	int commandSize;
	final MachOReader2 reader;

	LoadCommand(MachOReader2 reader) {
		this.reader = reader;
	}

	public void read() throws IOException {
		command = MachOReader.readInt (reader.file, reader.byteOrder);
		commandSize = MachOReader.readInt(reader.file, reader.byteOrder);
		
	}
	
}
