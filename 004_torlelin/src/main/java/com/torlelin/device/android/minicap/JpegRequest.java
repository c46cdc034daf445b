/*
 * Requests one JPEG frame by sending a payload and stores the returned packet and its frame index
 * in the caller's holders. The index is shifted by the owner's current index offset so that
 * numbering carries on across restarts. A "not modified" or "not yet ready" status counts as
 * success with no frame.
 */
package com.torlelin.device.android.minicap;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import lombok.SneakyThrows;

import org.apache.commons.lang3.mutable.MutableLong;
import org.apache.commons.lang3.mutable.MutableObject;
import org.apache.commons.lang3.tuple.Triple;

class JpegRequest implements MessageExchanger
{
  final byte[] payload;
  final MutableObject result;
  final MutableLong indexHolder;
  final MinicapClient owner;

  JpegRequest(MinicapClient owner, byte[] payload, MutableObject result, MutableLong indexHolder)
  {
    this.owner = owner;
    this.payload = payload;
    this.result = result;
    this.indexHolder = indexHolder;
  }

  @Override
  @SneakyThrows
  public boolean execute(DataOutputStream outputStream, DataInputStream inputStream, ResponseReader reader)
  {
    synchronized (owner.quality)
    {
      outputStream.writeByte(MessageType.MSG_REQUEST_GET_JPEG.getType());
      // write(int) sends a single byte, so only the low eight bits of the payload length go on the
      // wire.
      outputStream.write(payload.length);
      outputStream.write(payload);

      outputStream.flush();

      // Read a jpeg
      final Triple<Packet, Long, ErrorCode> response = reader.readResponse(inputStream, MinicapClient::readFrameWithTimestamp);
      Packet result = response.getLeft();

      if (result == null)
      {
        // These two statuses leave result null but still set the index. With
        // ConfigServerConnection as the reader, the middle value is then -1, so an offset of 100
        // yields 99.
        if (ErrorCode.E_NOT_MODIFIED == response.getRight() || ErrorCode.E_NOT_YET_READY == response.getRight())
          MinicapClient.LOG.trace(() -> "Status " + response.getRight() + " is acceptable instead of a jpeg");
        else
        {
          MinicapClient.LOG.severe(() -> "Request for a JPEG resulted in " + response.getRight());
          return false;
        }
      }
      this.result.setValue(result);
      // For a data reply with index 41 and offset 100, the holder receives 141.
      indexHolder.setValue(response.getMiddle() + owner.minicapState.indexOffset);
      return true;
    }
  }
}
