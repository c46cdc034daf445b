/*
 * Base thread that holds a socket to the agent and reads serialized objects from it in a loop.
 * Subclasses supply init, which opens the socket, handshakes and sets clientSocket and
 * inputStream, and readData, which consumes one object per call. The constructor calls init, so
 * the connection exists before start and before any subclass constructor body runs. A successful
 * read clears the read-timeout counter. Timeouts past five in a row, or any other read failure,
 * trigger a reconnect through init unless the listener is stopped or this thread was terminated.
 */
package com.torlelin.image.agent.android.adb.screen.injector;

import com.torlelin.utils.Waiter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.IOUtils;

abstract class RemoteStreamThread extends Thread {
  final RemoteAutomatorListener remoteListener;
  private AtomicInteger failureCount = new AtomicInteger(0);
  protected final AtomicBoolean running = new AtomicBoolean(true);
  protected Socket clientSocket = null;
  protected ObjectInputStream inputStream;

  public RemoteStreamThread(RemoteAutomatorListener remoteListener) {
    this.remoteListener = remoteListener;
    init();
  }

  @Override
  public void run() {
    // When a reconnect inside handleFailure throws, the exception leaves the inner handlers, is
    // logged by the outer catch and ends the thread.
    try {
      while (!remoteListener.stopped.get() && running.get()) {
        try {
          RemoteAutomatorListener.log.trace("before fetch data");
          readData(inputStream);
          RemoteAutomatorListener.log.trace("after fetch data");

          resetFailureCount();
        } catch (SocketTimeoutException e) {
          // Raised when a read exceeds the socket timeout that init sets.
          handleReadTimeout(e);
        }catch (Exception e) {
          // Other exceptions whose message contains "read timeout", in any case, are counted the
          // same way as socket timeouts.
          if (isReadTimeout(e)){
            handleReadTimeout(e);
            continue;
          }

          handleFailure("Uiautomator screen reader failed unexpectedly", e);
        }
      }
    } catch (Exception s) {
      RemoteAutomatorListener.log.error("Could not get uiautomator data stream", s);
    }finally {
      RemoteAutomatorListener.log.debug("Uiautomator remote listener " + remoteListener.serialNumber + " stopped.");
      terminate();
    }
  }

  protected void resetFailureCount() {
    failureCount.set(0);
  }

  private boolean isReadTimeout(Exception e) {
    return e.getMessage() != null && e.getMessage().toLowerCase().contains(RemoteAutomatorListener.READ_TIMEOUT);
  }

  /**
   * Counts one to five only log; the sixth consecutive timeout triggers a reconnect. The subclass
   * init resets the count.
   */
  private void handleReadTimeout(Exception e) {
    RemoteAutomatorListener.log.warn("Uiautomator screen reader exception " + e.getMessage() +" . #" + failureCount.incrementAndGet());
    if (failureCount.get() > 5) {
      handleFailure("Remote automator listener received too many read timeout failures.", e);
    }
  }

  private void handleFailure(String message, Exception e) {
    if (remoteListener.stopped.get() || !running.get()) {
      RemoteAutomatorListener.log.warn("Uiautomator screen reader stopped.");
    } else {
      RemoteAutomatorListener.log.warn(message +  " Recovering.. ", e);
      init();
    }
  }

  /**
   * Called from close on another thread and from run's finally; closing the socket is what
   * unblocks a read in progress.
   */
  protected void terminate() {
    RemoteAutomatorListener.log.info("Stopping UiAutomator screen connection.");
    running.set(false);
    closeConnections();
  }

  protected void closeConnections() {
    RemoteAutomatorListener.log.trace("closeConnections");
    if (clientSocket != null && !clientSocket.isClosed()) {
      IOUtils.closeQuietly(clientSocket);
    }
    RemoteAutomatorListener.log.trace("closeConnections socket done");
    clientSocket = null;
    IOUtils.closeQuietly(inputStream);
    inputStream = null;
    RemoteAutomatorListener.log.trace("closeConnections success");
  }

  protected abstract void init();
  protected abstract void readData(ObjectInputStream ois) throws IOException;


  /**
   * Sends a 4-byte big-endian length followed by the serial number's bytes in the platform
   * charset, so an 8-byte serial is preceded by 00 00 00 08. It then waits 300 ms and reads one
   * reply byte. End of stream throws EOFException. If the listener stops before a byte arrives,
   * the result is false.
   */
  protected boolean performHandshake(Socket socket) throws IOException {
    BufferedOutputStream out = new BufferedOutputStream(socket.getOutputStream());
    InputStream is = socket.getInputStream();
    byte[] identityBytes = remoteListener.serialNumber.getBytes();
    out.write(ByteBuffer.allocate(4).putInt(identityBytes.length).array());
    out.write(identityBytes);
    out.flush();
    byte[] handshaking = new byte[1];
    Waiter.sleep(300L);
    BufferedInputStream in = new BufferedInputStream(is);
    int bytesRead = in.read(handshaking, 0, 1);
    while (bytesRead < 1 && !remoteListener.stopped.get()) {
      if (bytesRead < 0) {
        throw new EOFException("agent closed the connection during handshake");
      }
      bytesRead = in.read(handshaking, 0, 1);
    }

    return handshaking[0] == 'v'; // The agent replies 'v' once the connection is accepted
  }

}
