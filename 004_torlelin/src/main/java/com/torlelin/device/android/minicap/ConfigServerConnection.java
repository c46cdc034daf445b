/*
 * Wraps the endpoint's socket in data streams and runs request objects over them one at a time
 * under a lock supplied by the caller. It also decodes the server's replies, which are either a
 * data frame or a status made of an error-code byte, a length byte and an optional message. Any
 * failure, whether opening the streams, a task returning false or a task throwing, closes the
 * connection for good. After that, isRunning is false and execute returns false without touching
 * the streams.
 */
package com.torlelin.device.android.minicap;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import com.torlelin.utils.CloseUtils;

import org.apache.commons.lang3.mutable.MutableObject;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

class ConfigServerConnection implements ResponseReader, com.torlelin.utils.common.Disconnectable, Closeable
{
  /**
   * Flipped exactly once, by the first disconnect call; nothing resets it.
   */
  private final AtomicBoolean closed = new AtomicBoolean(false);
  /**
   * Supplied from outside, so every connection built with the same object shares one exclusive
   * section.
   */
  private final Object lock;

  private final MinicapConnection endpoint;
  private Socket socket;

  // Both may be null in case opening failed
  private DataOutputStream out;
  private DataInputStream input;

  public ConfigServerConnection(final MinicapConnection endpoint, final Object lock)
  {
    this.lock = lock;
    this.endpoint = endpoint;
    this.socket = this.endpoint.getSocket();

    // A null socket skips stream setup and falls through to disconnect, so the instance starts out
    // closed.
    if (this.socket != null)
      try
      {
        out = new DataOutputStream(socket.getOutputStream());
        input = new DataInputStream(socket.getInputStream());
        return;
      }
      catch (UnknownHostException e)
      {
        MinicapClient.LOG.warn(() -> "Could not reach :" + endpoint, e);
      }
      catch (IOException e)
      {
        MinicapClient.LOG.warn(() -> "Could not open streams for communicating with :" + endpoint, e);
      }
      catch (Throwable e)
      {
        MinicapClient.LOG.warn(() -> "An unknown error while opening streams for communicating with :" + endpoint  , e);
      }

    // Reached only when the streams could not be made, because success returns early.
    disconnect();
  }

  public boolean isRunning()
  {
    return !closed.get();
  }

  @Override
  public void disconnect()
  {
    // compareAndSet makes sure only the first caller closes the resources, even when several
    // threads disconnect at once.
    if (closed.compareAndSet(false, true))
    {
      input = CloseUtils.closeQuietly(input, MinicapClient.LOG);
      out = CloseUtils.closeQuietly(out, MinicapClient.LOG);
      socket = CloseUtils.closeQuietly(socket, MinicapClient.LOG);
    }
  }

  @Override
  public void close()
  {
    disconnect();
  }

  /**
   * Returns true only if the task itself reports success. A false result or any Throwable ends in
   * disconnect, so the next call returns false at once.
   */
  public boolean execute(MessageExchanger task, Supplier<String> taskDescription)
  {
    if (!isRunning())
      return false;

    synchronized (lock)
    {
      try
      {
        boolean result = task.execute(out, input, this);
        if (result)
          return result;
      }
      catch (Throwable e)
      {
        MinicapClient.LOG.warn(() -> "Execution of task '" + taskDescription.get() + "' has caused an error", e);
      }
      disconnect();
      return false;
    }
  }

  @Override
  public Triple<Packet, Long, ErrorCode> readResponse(DataInputStream inputStream, PartReader reader)
  {
    try
    {
      // The first byte picks the reply kind. Anything other than the data marker is read as a
      // status.
      int response = inputStream.read();
      if (response == MessageType.MSG_RESPONSE_DATA.getType())
      {
        Pair<Packet, Long> pair = reader.read(inputStream);
        return Triple.of(pair.getLeft(), pair.getRight(), null);
      }
      else
      {
        // Starts as E_NOT_GIVEN. If a read inside readStatusInto fails before the code byte is
        // decoded, that value is what gets returned.
        MutableObject<ErrorCode> errorCode = new MutableObject<>(ErrorCode.E_NOT_GIVEN);
        readStatusInto(inputStream, errorCode);
        // Non-data replies always carry a null packet and -1 as the number, and callers check for
        // these.
        return Triple.of(null, -1L, errorCode.getValue());
      }
    }
    catch (IOException e)
    {
      MinicapClient.LOG.severe(() -> "Could not fully read a response from minicap's config-server (" + endpoint + ')');
      return Triple.of(null, -1L, ErrorCode.E_EXCEPITON_IN_READING);
    }
  }

  @Override
  public boolean readStatus(DataInputStream inputStream)
  {
    try
    {
      // Read a status
      int readValue = inputStream.read();
      if (readValue == MessageType.MSG_RESPONSE_STATUS.getType())
        return readStatusInto(inputStream, new MutableObject<>());
      else
        MinicapClient.LOG.severe(() -> "Unexpected response from minicap's config-server (" + endpoint + "): " + MessageType.fromType(readValue));
    }
    catch (IOException e)
    {
      MinicapClient.LOG.severe(() -> "Could not fully read a response from minicap's config-server (" + endpoint + ')');
    }
    return false;
  }

  private boolean readStatusInto(DataInputStream input, MutableObject<ErrorCode> holder)
  {
    try
    {
      int errorCode = input.read();
      // read returns -1 at the end of the stream. That value fails the length check below, so no
      // message is read.
      int messageLength = input.read();
      holder.setValue(ErrorCode.fromCode(errorCode));
      // E_NO_ERROR and E_NOT_MODIFIED both count as success. Every other code is logged together
      // with its message, which is decoded in the platform default charset.
      if (holder.getValue() == ErrorCode.E_NO_ERROR || holder.getValue() == ErrorCode.E_NOT_MODIFIED)
        return true;
      else if (messageLength > 0)
      {
        byte[] message = new byte[messageLength];
        input.readFully(message);
        MinicapClient.LOG.severe(() -> "minicap's config-server (" + endpoint + ") failed with error code=" + holder.getValue() + ": " + new String(message));
      }
      else
        MinicapClient.LOG.severe(() -> "minicap's config-server (" + endpoint + ") failed with error code=" + holder.getValue() + " without returning a descriptive message");
    }
    catch (IOException e)
    {
      MinicapClient.LOG.severe(() -> "Could not fully read a response from minicap's config-server (" + endpoint + ')');
    }
    return false;
  }
}
