package com.torlelin.device.android.minicap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Asks the server to change capture quality. Only when the reply is a success does it record the
 * new value on the owner and pass it to the screen drawer.
 */
class SetQualityRequest implements MessageExchanger
{
  final int quality;
  final MinicapClient owner;

  SetQualityRequest(MinicapClient owner, int quality)
  {
    this.owner = owner;
    this.quality = quality;
  }

  @Override
  public boolean execute(DataOutputStream outputStream, DataInputStream inputStream, ResponseReader reader) throws IOException
  {
    synchronized (owner.quality)
    {
      outputStream.writeByte(MessageType.MSG_REQUEST_SET_QUALITY.getType());
      // writeByte sends only the low eight bits of quality.
      outputStream.writeByte(quality);
      outputStream.flush();
      boolean result = reader.readStatus(inputStream);
      if (result)
      {
        owner.quality.set(quality);
        // Taken under the frame lock's write side, so the drawer's quality does not change while a
        // frame is being read under that lock.
        com.torlelin.utils.LockUtils.withLock(owner.frameLock.writeLock(), () -> owner.screenDraw.setQuality(quality));
        MinicapClient.LOG.info(() -> "The quality of device#" + owner.deviceId + " has been successfully changed to " + quality);
      }
      return result;
    }
  }
}
