/*
 * Parses a Mach-O header and walks its load commands, reading the owning reader's file in its byte
 * order from wherever the pointer stands. Along the way it records the UUID as uppercase hex and
 * links the UUID command back to the reader. It sets encrypted when an encryption info command
 * carries a positive crypt id. Other commands are skipped by size, so the pointer ends just past
 * the last load command.
 */
package com.torlelin.device.instrumentation.ios;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

public class MachOHeader  {
	int magic;
	int cpuType;
	int cpuSubtype;
	int fileType;
	int commandCount;
	int commandsSize;
	int flags;
	int reserved;
	boolean encrypted;


	final MachOReader2 reader;
	String uuid;

	public MachOHeader(MachOReader2 reader) {
		this.reader = reader;
		encrypted = false;
	}

	final void read() throws IOException {
		magic = MachOReader.readInt(reader.file, reader.byteOrder);
		cpuType = MachOReader.readInt(reader.file, reader.byteOrder);
		cpuSubtype = MachOReader.readInt(reader.file, reader.byteOrder);
		fileType = MachOReader.readInt(reader.file, reader.byteOrder);
		commandCount = MachOReader.readInt(reader.file, reader.byteOrder);
		commandsSize = MachOReader.readInt(reader.file, reader.byteOrder);
		flags = MachOReader.readInt(reader.file, reader.byteOrder);
		// Only 64-bit headers carry the extra reserved word; reading it for 32-bit files would
		// misalign every load command that follows.
		if (reader.objectFormat == ObjectFormat.OBJ64)
			reserved = MachOReader.readInt(reader.file, reader.byteOrder);
		else{
			reserved = 0;
		}
		for (int i = 0; i < commandCount; i++) {
			LoadCommand lc = new LoadCommand(reader);
			lc.read();
			long remaining = reader.file.length() - reader.file.getFilePointer();
			// commandSize counts the two ints just read as 8 bytes, so the payload is commandSize
			// - 8 bytes and must fit in the rest of the file.
			if (lc.commandSize < 8 || lc.commandSize - 8 > remaining) {
				throw new IOException("Invalid load command size: " + lc.commandSize);
			}
			if (lc.command == MachConstants.LC_UUID) {
				reader.uuidCommand = lc;
				byte[] b = new byte[lc.commandSize - 8];
				reader.file.readFully(b);
				ByteBuffer bb = ByteBuffer.wrap(b);
				bb.order(ByteOrder.BIG_ENDIAN);
				BigInteger bi = new BigInteger(1, bb.array());
				// The bytes are formatted in file order at two hex digits each, with leading zeros
				// kept. For example, a 24-byte command gives a 16-byte payload, the format %032X
				// and 32 digits.
				uuid = String.format("%0" + (b.length << 1) + "X", bi);
			}else if (lc.command == 33 || lc.command == 44) {
				// encryption info commands: the third value is the crypt id
				byte[] b = new byte[lc.commandSize - 8];
				reader.file.readFully(b);
				if (b.length < (lc.command == 44 ? 16 : 12)) {
					throw new IOException("Invalid encryption info command size: " + lc.commandSize);
				}
				ByteBuffer bb = ByteBuffer.wrap(b);
				IntBuffer intBuf = bb.order(reader.byteOrder).asIntBuffer();
				intBuf.get();
				intBuf.get();
				int cryptId = intBuf.get();
				if (lc.command == 44 ) 
				{
					intBuf.get();
				}
				if (cryptId > 0) { 
					encrypted = true;
				}
			}
			else{
				reader.file.skipBytes(lc.commandSize - 8);
			}
		}
	}
	
}
