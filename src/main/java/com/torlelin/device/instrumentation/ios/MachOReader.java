/*
 * Opens a file, reads its first four bytes and matches them as a magic number in both big- and
 * little-endian order. A fat magic gives a FatFile; a 32- or 64-bit Mach-O magic gives a
 * MachOReader2 at offset zero. All of these share the single file handle, which close releases.
 * readInt is the common 4-byte reader used by the fat header and arch records.
 */
package com.torlelin.device.instrumentation.ios;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MachOReader {

	private RandomAccessFile reader;

	private MachOReader2 machO;
	private FatFile fatFile;

	public MachOReader(String path) throws IOException {
		this.reader = new RandomAccessFile(path, "r");

		try {
			reader.seek(0);
			byte[] magicAsInt = new byte[4];
			reader.readFully(magicAsInt);

			// The magic number is tried in both byte orders
			for (int i = 0; i < 2; i++) {

				ByteBuffer byteBuffer = ByteBuffer.wrap(magicAsInt);

				// Bytes CA FE BA BE read big-endian give 0xCAFEBABE on the first pass, but
				// little-endian give 0xBEBAFECA, which matches no case. Bytes CF FA ED FE match
				// 0xFEEDFACF only on the little-endian pass.
				final ByteOrder byteOrder = (i == 0) ? ByteOrder.BIG_ENDIAN :  ByteOrder.LITTLE_ENDIAN;
				byteBuffer.order(byteOrder);
				int magic = byteBuffer.getInt();
				switch (magic) {
				// Fat Files
				case 0xCAFEBABE:
					fatFile = new FatFile(reader, byteOrder);
					break;

				// Mach-O Files
				case 0xFEEDFACE:
					machO = new MachOReader2(reader, 0, byteOrder, ObjectFormat.OBJ32);
					break;
				case 0xFEEDFACF:
					machO = new MachOReader2(reader, 0, byteOrder, ObjectFormat.OBJ64);
					break;

				default:
					// An unknown magic leaves both fields null, so isFat and isMachO both return
					// false.
					break;
				}
			}
		} catch (IOException e) {
			// The file is closed before rethrowing, because a failed constructor leaves the caller
			// no object to close.
			close();
			throw e;
		}
	}

	public boolean isFat() {
		return fatFile != null;
	}

	public boolean isMachO() {
		return machO != null;
	}

	public FatFile getFatFile() {
		return fatFile;
	}

	public MachOReader2 getMachO() {
		return machO;
	}

	public void close() {
		try {
			reader.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Reads exactly four bytes from the current position and advances it; readFully throws
	 * EOFException if fewer remain.
	 */
	public static int readInt(RandomAccessFile reader, ByteOrder byteOrder) throws IOException {
		byte[] temp = new byte[4];
		reader.readFully(temp);
		ByteBuffer buffer = ByteBuffer.wrap(temp);
		buffer.order(byteOrder);
		return buffer.getInt();
	}

}
