/*
 * Asks the config server for the process id, reading a 32-bit value, and writes it into the
 * caller's holder under the owner's quality lock.
 */
package com.torlelin.device.android.minicap;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import lombok.SneakyThrows;

import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.commons.lang3.tuple.Triple;

class PidRequest implements MessageExchanger
{
  final MutableInt pid;
  final MinicapClient owner;

  PidRequest(MinicapClient owner, MutableInt pid)
  {
    this.owner = owner;
    this.pid = pid;
  }

  @Override
  @SneakyThrows
  public boolean execute(DataOutputStream outputStream, DataInputStream inputStream, ResponseReader reader)
  {
    synchronized (owner.quality)
    {
      outputStream.writeByte(MessageType.MSG_REQUEST_GET_PID.getType());
      outputStream.flush();

      final Triple<Packet, Long, ErrorCode> response = reader.readResponse(inputStream, MinicapClient::readInt32);
      // The pid comes from the number in the middle of the reply. With ConfigServerConnection as
      // the reader, a status reply puts -1 there, and true is returned either way.
      pid.setValue(response.getMiddle().intValue());
      return true;
    }
  }
}
