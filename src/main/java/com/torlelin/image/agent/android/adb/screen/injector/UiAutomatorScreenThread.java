/*
 * Reads ScreenData objects from the agent's images port, decodes each image payload with ImageIO
 * and offers the result to the listener's single-slot queue for pollImage. init follows the same
 * connect, handshake, agent start, timeout and filtered-stream sequence as the monitor reader, but
 * it reports failures as an operation failure rather than an internal error. The base loop calls
 * readData once per object.
 */
package com.torlelin.image.agent.android.adb.screen.injector;

import com.torlelin.image.agent.InternalException;
import com.torlelin.cloudagent.api.ScreenData;
import com.torlelin.utils.Waiter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.SocketException;

import javax.imageio.ImageIO;

class UiAutomatorScreenThread extends RemoteStreamThread {

  UiAutomatorScreenThread(RemoteAutomatorListener remoteListener) {
    super(remoteListener);
  }

  @Override
  protected void init() {
    RemoteAutomatorListener.log.trace("Create images stream on port " + remoteListener.imagesPort + " for device " + this.remoteListener.serialNumber);
    try {
      // Releases any socket from an earlier attempt before reconnecting.
      closeConnections();
      clientSocket = remoteListener.socketFactory.createSocket(remoteListener.host, remoteListener.imagesPort);
      RemoteAutomatorListener.log.trace("Done creating images stream socket " + clientSocket.toString() + " for device " + this.remoteListener.serialNumber);
      if (performHandshake(clientSocket)) {
        RemoteAutomatorListener.log.debug(this.remoteListener.serialNumber + " uiautomator image agent socket already created");
      }
      // The agent is asked to start the screen connection only after the handshake succeeds
      // without an exception.
      this.remoteListener.agentService.startUIAutomatorScreenConnection(this.remoteListener.serialNumber);
      RemoteAutomatorListener.log.info("created images stream for " + this.remoteListener.serialNumber);
      try {
        // Must precede the stream creation below, since the ObjectInputStream constructor blocks
        // reading the stream header.
        clientSocket.setSoTimeout(60000);
      } catch (SocketException e) {
        RemoteAutomatorListener.log.error("Can't set socket timeout : ", e);
      }
      inputStream = openDataStream(clientSocket.getInputStream(), ScreenData.class);
      resetFailureCount();
    } catch (IOException e) {
      // The partial connection is closed before the failure is raised; during recovery this ends
      // the base loop.
      closeConnections();
      String failMessage = "Failed to init images stream ";
      RemoteAutomatorListener.log.error(failMessage, e);
      throw new InternalException(e, failMessage, InternalException.OPERATION_FAILURE);
    }
  }

  @Override
  protected void readData(ObjectInputStream ois) {
    try {
      ScreenData data = (ScreenData) ois.readObject();
      // A null object is skipped after a 50 ms pause.
      if (data == null) {
        Waiter.sleep(50L);
        return;
      }
      BufferedImage img= ImageIO.read(new ByteArrayInputStream(data.getImage()));

      // Can block this reader for about a second while the queue slot stays full, which delays the
      // next read from the socket.
      remoteListener.offerImage(img);
    } catch (Throwable throwable) {
      // Passes the original exception through unchecked so the base loop sees socket timeouts and
      // I/O errors as themselves.
      throw rethrow(throwable);
    }
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    throw (T)t;
  }

  /**
   * Accepts only primitive codes, classes directly in the ScreenData package and classes directly
   * in java.lang, after removing array brackets. The image byte array, named "[B", therefore
   * passes, while any class from another package fails with InvalidClassException before it is
   * loaded.
   */
  private static ObjectInputStream openDataStream(InputStream in, Class<?> dataType) throws IOException {
    String typeName = dataType.getName();
    final String dataPackage = typeName.substring(0, typeName.lastIndexOf('.') + 1);
    return new ObjectInputStream(in) {
      @Override
      protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        String name = desc.getName();
        String element = name;
        while (element.startsWith("[")) {
          element = element.substring(1);
        }
        if (element.startsWith("L") && element.endsWith(";")) {
          element = element.substring(1, element.length() - 1);
        }
        boolean accepted = element.length() == 1
            || (element.startsWith(dataPackage) && element.indexOf('.', dataPackage.length()) < 0)
            || (element.startsWith("java.lang.") && element.indexOf('.', "java.lang.".length()) < 0);
        if (!accepted) {
          throw new InvalidClassException(name, "Unexpected class in images stream");
        }
        return super.resolveClass(desc);
      }
    };
  }
}
