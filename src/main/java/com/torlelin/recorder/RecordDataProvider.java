package com.torlelin.recorder;

/**
 * Hands over what is to be recorded.
 */
public interface RecordDataProvider {
  RecordData getRecordData();
}
