package com.torlelin.utils;

import java.nio.charset.Charset;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Bytes collected from a process or stream, read under the subclass's read lock. Only the first
 * length() bytes of the buffer count.
 */
public abstract class LockedByteBuffer {
	protected ByteArrayBuffer buffer;

	protected LockedByteBuffer(ByteArrayBuffer buffer) {
		this.buffer = buffer;
	}

	protected abstract void readLock();

	protected abstract void readUnlock();

	protected abstract int length();

	public boolean isEmpty() {
		try {
			readLock();
			return length() == 0;
		} finally {
			readUnlock();
		}
	}

	public boolean contains(byte b) {
		try {
			readLock();
			byte[] bytes = buffer.buffer();
			int length = length();
			for (int i = 0; i < length; i++) {
				if (bytes[i] == b) {
					return true;
				}
			}
			return false;
		} finally {
			readUnlock();
		}
	}

	public boolean startsWith(byte b) {
		try {
			readLock();
			return length() > 0 && buffer.buffer()[0] == b;
		} finally {
			readUnlock();
		}
	}

	/**
	 * The bytes as text, decoded with the platform charset.
	 */
	@Override
	public String toString() {
		try {
			readLock();
			return new String(buffer.buffer(), 0, length(), Charset.defaultCharset());
		} finally {
			readUnlock();
		}
	}
}
