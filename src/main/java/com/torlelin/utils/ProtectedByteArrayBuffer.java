/*
 * A growable byte log guarded by a fair read-write lock. readFrom appends input, write and view
 * expose the current bytes, and snapshot returns a fixed-length view. When a compaction offset is
 * set, snapshot also swaps in a new buffer that holds only the bytes after that offset. Appends
 * only write past the current length, so bytes already covered by a snapshot are not rewritten.
 */
package com.torlelin.utils;

import com.torlelin.logging.AppLogger;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.http.util.ByteArrayBuffer;

public class ProtectedByteArrayBuffer extends LockedByteBuffer {

    private static final AppLogger _log = AppLogger.getLogger(ProtectedByteArrayBuffer.class);
    private final ReadWriteLock lock = new ReentrantReadWriteLock(true);
    private final int capacity;
    /**
     * 0 keeps everything. -1, set by markDiscarded, drops all bytes at the next snapshot. A
     * positive value is the number of leading bytes to drop.
     */
    private int compactionOffset = 0;
    private boolean capacityWarned = false;

    protected ProtectedByteArrayBuffer(int capacity) {
        super(newBuffer());
        this.capacity = capacity;
    }

    void writeLock() {
        lock.writeLock().lock();
    }

    void writeUnlock() {
        lock.writeLock().unlock();
    }

    @Override
    public void readLock() {
        lock.readLock().lock();
    }

    @Override
    public void readUnlock() {
        lock.readLock().unlock();
    }

    public void markDiscarded() {
        try {
            writeLock();
            compactionOffset = -1;
        } finally {
            writeUnlock();
        }
    }

    public void setCompactionOffset(int offset) {
        try {
            writeLock();
            // Clamped to the current length so compaction never copies past the data.
            compactionOffset = Math.min(offset, buffer.length());
        } finally {
            writeUnlock();
        }
    }

    ProtectedByteArraySnapshot snapshot() {
        try {
            writeLock();
            final int logLength = length();
            final ProtectedByteArraySnapshot snapshot =
                    new ProtectedByteArraySnapshot(buffer, logLength);
            // For example, length 100 and offset 40 give a new buffer holding bytes 40 to 99,
            // while a negative offset leaves it empty. The nested writeLock works because the lock
            // is reentrant.
            if (compactionOffset != 0) {
                ByteArrayBuffer newBuffer = newBuffer();
                final int finalCompactionOffset = this.compactionOffset;
                try {
                    writeLock();
                    compactionOffset = 0;
                    if (finalCompactionOffset > 0) {
                        newBuffer.append(buffer.buffer(), finalCompactionOffset, Math.max(logLength - finalCompactionOffset, 0));
                    }
                    buffer = newBuffer;
                    capacityWarned = false;
                } finally {
                    writeUnlock();
                }
            }
            return snapshot;
        } finally {
            writeUnlock();
        }
    }

    private static ByteArrayBuffer newBuffer() {
        return new ByteArrayBuffer(64 << 10);
    }

    @Override
    protected int length() {
        return buffer.length();
    }

    public void write(OutputStream output) {
        try {
            readLock();
            output.write(buffer.buffer(), 0, length());
        } catch (Exception e) {
            throw sneakyThrow(e);
        } finally {
            readUnlock();
        }
    }

    public int readFrom(InputStream input, int maxToRead) {
        try {
            writeLock();
            int start = length();
            // Reads directly into the free tail of the backing array. When at most one byte fits,
            // or maxToRead is 0 or 1, a single byte is read and stored through append instead.
            int numToRead = Math.min(maxToRead, buffer.capacity() - start);
            int readSize;
            if (numToRead > 1) {
                readSize = input.read(buffer.buffer(), start, numToRead);
                if (readSize >= 0) {
                    buffer.setLength(start + readSize);
                }
            } else {
                readSize = input.read();
                if (readSize >= 0) {
                    append(readSize);
                }
            }
            // On the single-byte path, the value returned is the byte read, 0 to 255. On either
            // path, -1 means end of input.
            return readSize;
        } catch (Exception e) {
            throw sneakyThrow(e);
        } finally {
            writeUnlock();
        }
    }

    /**
     * Counts free space in the current backing array only, not against the capacity limit that
     * append enforces.
     */
    public int remainingCapacity() {
        try {
            readLock();
            return buffer.capacity() - length();
        } finally {
            readUnlock();
        }
    }

    public ProtectedByteArraySnapshot view() {
        try {
            readLock();
            return new ProtectedByteArraySnapshot(buffer, length());
        } finally {
            readUnlock();
        }
    }

    private void append(int b) {
        // Growth stops once the backing array reaches the configured capacity. After that, bytes
        // are dropped and one warning is logged until a compacting snapshot resets the flag.
        if (buffer.capacity() < capacity) {
            buffer.append(b);
        } else if (!capacityWarned) {
            _log.warn("There is no more capacity to absorb new bytes in ProtectedByteArrayBuffer");
            capacityWarned = true;
        }
    }

    // rethrows a checked exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }


}
