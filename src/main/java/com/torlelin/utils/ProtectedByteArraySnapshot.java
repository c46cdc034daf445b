/*
 * Read-only view of a ByteArrayBuffer, fixed at the length seen when it was made, so bytes
 * appended later stay out of it; its locking is a no-op. Each newInputStream call returns a fresh
 * stream, and the reader decodes with the platform default charset.
 */
package com.torlelin.utils;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

import org.apache.http.util.ByteArrayBuffer;

public class ProtectedByteArraySnapshot extends LockedByteBuffer {

  private final int snapshotLength;

  protected ProtectedByteArraySnapshot(ByteArrayBuffer buffer, int snapshotLength) {
    super(buffer);
    this.snapshotLength = snapshotLength;
  }

  @Override
  protected void readLock() {
  }

  @Override
  protected void readUnlock() {
  }

  @Override
  public int length() {
    return snapshotLength;
  }

  public InputStreamReader getInputStreamReader() {
    return new InputStreamReader(newInputStream());
  }

  public ByteArrayInputStream newInputStream() {
    return new ByteArrayInputStream(buffer.buffer(), 0, length());
  }

}
