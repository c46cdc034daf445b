/*
 * Opens one Mach-O image inside a RandomAccessFile, either at a given offset or at a fat-archive
 * slice's offset, and parses its header during construction. Byte order and object format are
 * either supplied or detected from the magic. Both must be set before header.read runs, because
 * MachOHeader takes both from this reader.
 */
package com.torlelin.device.instrumentation.ios;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class MachOReader2 {
	RandomAccessFile file;
	ObjectFormat objectFormat;
	final ByteOrder byteOrder;
	final private MachOHeader header;
	private FatArch fatArch;
	private int pos;
	LoadCommand uuidCommand = null;
	
	MachOReader2(RandomAccessFile file, int pos, ByteOrder byteOrder, ObjectFormat objectFormat) throws IOException {
		this.file = file;
		this.pos = pos;
		file.seek(pos);
		// If either value is missing, both are detected, and the pointer is rewound so the header
		// read starts at the magic again.
		if (byteOrder == null || objectFormat == null){
			this.byteOrder = detectByteOrder(pos);
			file.seek(pos);
		}
		
		else {
			this.byteOrder = byteOrder;
			this.objectFormat = objectFormat;
		}
		header = new MachOHeader(this);
		header.read();
	
	}
	
	MachOReader2 (RandomAccessFile file, int pos) throws IOException{
		this (file, pos, null, null);
	}
	MachOReader2(RandomAccessFile file, FatArch fatArch) throws IOException {
		this.file = file;
		this.fatArch = fatArch;
		int offset = fatArch.offset;
		file.seek(offset);
		byteOrder = detectByteOrder(offset);
        file.seek(offset);
		header = new MachOHeader(this);
		header.read();
	}
	
	public ObjectFormat getObjectFormat() {
		return objectFormat;
	}
	public ByteOrder getByteOrder() {
		return byteOrder;
	}

	public MachOHeader getHeader() {
		return header;
	}
	
	public int getPosition(){
		return pos;
	}
	public String getUuid(){
		return header.uuid;
	}
	private ByteOrder detectByteOrder(int offset) throws IOException {
		file.seek(offset);
		byte[] mData = new byte[4];
		file.readFully(mData);
		ByteOrder byteorder;
		// The magic is tried big-endian first, then little-endian. For example, the bytes CF FA ED
		// FE only match MAGIC_64 when read little-endian, which yields OBJ64.
		for (int i = 0; i < 2 ; i++) {
			ByteBuffer bb = ByteBuffer.wrap(mData);
			byteorder = i == 0 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
			bb.order(byteorder);
			int magic = bb.getInt();
			switch (magic) {
			case MachConstants.MAGIC_32:
				objectFormat = ObjectFormat.OBJ32;
				return byteorder;
			case MachConstants.MAGIC_64 :
				objectFormat = ObjectFormat.OBJ64;
				return byteorder;
			}
		}
		throw new IOException();
	}
	
}
