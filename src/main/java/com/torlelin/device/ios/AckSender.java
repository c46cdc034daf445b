/*
 * Writes one screen acknowledgement: the SCREEN_ACK tag, the reader's session id at send time and
 * the current time in milliseconds. With protocol 10.1 or later it may also append a quality
 * change and a refresh-period change, each behind its own MessageType tag.
 */
package com.torlelin.device.ios;

import java.io.DataOutputStream;

import lombok.SneakyThrows;

import org.apache.commons.lang3.mutable.MutableInt;

class AckSender
   implements AckMessage
{
   final ImageChunkReader owner;

   AckSender(ImageChunkReader arg)
   {
      owner = arg;
   }

   @Override
   @SneakyThrows
   public void send(DataOutputStream stream)
   {
      stream.writeByte(MessageType.SCREEN_ACK.getCode());
      stream.writeLong(owner.owner.sessionId); // Send back the ACK

      final long nanoTimestamp = System.currentTimeMillis();
      stream.writeLong(nanoTimestamp);

      if (owner.owner.protocolVersion >= 10.1)
      {
         MutableInt qualityMI = new MutableInt();
         // consumeQualityChange fills qualityMI and reports whether a change is pending. writeByte
         // keeps only the low eight bits of the quality.
         if (owner.owner.agent.consumeQualityChange(qualityMI))
         {
            ValeriaScreenshotSupplier._log.debugLazy(() -> "Valeria-server will be updated about a modification in quality for device#" +
                          owner.owner.deviceId + " to " + qualityMI.intValue());
            stream.writeByte(MessageType.MODIFY_QUALITY.getCode());
            stream.writeByte(qualityMI.intValue());
         }

         if (owner.owner.refreshPeriod != owner.owner.agent.device.getRefreshPeriod())
         {
            final int existingRefresh = owner.owner.refreshPeriod;
            final int updatedRefreshPeriod = (int)owner.owner.agent.device.getRefreshPeriod();
            ValeriaScreenshotSupplier._log.debugLazy(() -> "Valeria-server will be updated about a modification in refresh-period for device#" +
                          owner.owner.deviceId + " from " + existingRefresh + " to " +
                          owner.owner.agent.device.getRefreshPeriod());
            stream.writeByte(MessageType.MODIFY_REFRESH_PERIOD.getCode());
            // The new period is stored before it is written, so the next ACK compares against it
            // and reports the change once. For example, a device period moving from 500 to 250 is
            // sent once as 250.
            owner.owner.refreshPeriod = updatedRefreshPeriod;
            stream.writeInt(owner.owner.refreshPeriod);
         }
      }
   }
}
