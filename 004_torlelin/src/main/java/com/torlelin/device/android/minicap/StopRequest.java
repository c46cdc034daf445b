/*
 * Sends the stop request and returns whether the server answered with a success status. Unlike the
 * other requests, it does not lock the owner's quality object.
 */
package com.torlelin.device.android.minicap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class StopRequest implements MessageExchanger
{
  final MinicapClient owner;

  StopRequest(MinicapClient owner)
  {
    this.owner = owner;
  }

  @Override
  public boolean execute(DataOutputStream outputStream, DataInputStream inputStream, ResponseReader reader) throws IOException
  {
    outputStream.writeByte(MessageType.MSG_REQUEST_STOP.getType());
    outputStream.flush();
    return reader.readStatus(inputStream);
  }
}
