package com.torlelin.device.ios;

public interface ScreenStreamSettings
{
   long getRefreshPeriod();
   void setRefreshPeriod(long refreshPeriod);
   int getSliceColumns();
   int getSliceRows();
   byte getCompressionFlags();
   int getChunkSize();
   String getDeviceSerialNumber();

   /** Notifies this source that the last known session-ID for this screen source is the argument. */
   void setLastSessionId(long sessionId);

   boolean isRawBytesMode();
}
