/*
 * Asks the config server for a banner and stores the raw bytes of the reply in the holder given at
 * construction. The request byte is sent and flushed, and the reply is read with the short-frame
 * reader. All of this happens while holding the owner's quality object, so it cannot interleave
 * with the other requests that lock it.
 */
package com.torlelin.device.android.minicap;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import lombok.SneakyThrows;

import org.apache.commons.lang3.mutable.MutableObject;
import org.apache.commons.lang3.tuple.Triple;

class BannerRequest implements MessageExchanger
{
  final MutableObject result;
  final MinicapClient owner;

  BannerRequest(MinicapClient owner, MutableObject result)
  {
    this.owner = owner;
    this.result = result;
  }

  @Override
  @SneakyThrows
  public boolean execute(DataOutputStream outputStream, DataInputStream inputStream, ResponseReader reader)
  {
    synchronized (owner.quality)
    {
      outputStream.writeByte(MessageType.MSG_REQUEST_GET_BANNER.getType());
      outputStream.flush();

      // read a banner
      final Triple<Packet, Long, ErrorCode> response = reader.readResponse(inputStream, MinicapClient::readShortFrame);
      byte[] result = response.getLeft() == null ? null : response.getLeft().getBuffer();

      // A status reply or a failed read gives no packet. The holder then keeps its earlier value
      // and false is returned.
      if (result == null)
        return false;

      this.result.setValue(result);

      MinicapClient.LOG.debug("A banner from device#", owner.deviceId, " has just been received");
      return true;
    }
  }
}
