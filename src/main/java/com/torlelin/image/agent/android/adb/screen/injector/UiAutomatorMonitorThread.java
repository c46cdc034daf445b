/*
 * Reads MonitorData objects from the agent's monitor port, forwards each raw sample to the device
 * monitor, and publishes orientation, foreground package and activity on the shared listener. init
 * runs from the base constructor and again on recovery. It closes any previous connection, opens a
 * socket, handshakes, asks the agent service to start the monitor connection, sets a 60-second
 * read timeout and wraps the stream in a class-filtering ObjectInputStream. The base loop then
 * calls readData once per object.
 */
package com.torlelin.image.agent.android.adb.screen.injector;

import com.torlelin.image.agent.InternalException;
import com.torlelin.cloudagent.api.MonitorData;
import com.torlelin.utils.Waiter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.SocketException;

class UiAutomatorMonitorThread extends RemoteStreamThread {

  UiAutomatorMonitorThread(RemoteAutomatorListener remoteListener) {
    super(remoteListener);
  }

  @Override
  protected void init() {
    RemoteAutomatorListener.log.trace("Create monitors stream on port " + remoteListener.monitorPort + " for device " + this.remoteListener.serialNumber);
    try {
      // Closes the connection left by a previous attempt before a reconnect opens a new socket.
      closeConnections();
      clientSocket = remoteListener.socketFactory.createSocket(remoteListener.host, remoteListener.monitorPort);
      RemoteAutomatorListener.log.trace("Done creating monitors stream socket " + clientSocket.toString() + " for device " + this.remoteListener.serialNumber);
      // The handshake result only affects logging; the connection proceeds either way.
      if (performHandshake(clientSocket)) {
        RemoteAutomatorListener.log.debug(this.remoteListener.serialNumber + " uiautomator monitor agent socket already created");
      }
      this.remoteListener.agentService.startUIAutomatorMonitorConnection(this.remoteListener.serialNumber);
      try {
        // Set before the object stream is created, so the header read in its constructor is also
        // bounded by the timeout.
        clientSocket.setSoTimeout(60000);
      } catch (SocketException e) {
        RemoteAutomatorListener.log.error("Can't set socket timeout : ", e);
      }
      inputStream = openDataStream(clientSocket.getInputStream(), MonitorData.class);
      resetFailureCount();
    } catch (IOException e) {
      // Any I/O failure closes the partial connection and is raised as an internal error, which
      // stops the base loop when it happens during recovery.
      closeConnections();
      String failMessage = "Could not create uiautomator agent socket";
      RemoteAutomatorListener.log.error(failMessage, e);
      throw new InternalException(e, failMessage, InternalException.INTERNAL_ERROR);
    }
  }

  @Override
  protected void readData(ObjectInputStream ois) {
    try {

      MonitorData data = (MonitorData) ois.readObject();

      // A null object is skipped after a short pause.
      if (data == null) {
        Waiter.sleep(50L);
        return;
      }

      byte[] rawData = data.getData();
      remoteListener.monitor.addRawSample(rawData);

      // Notify rotation of the device if it changed
      if (data.getOrientation() != remoteListener.currentOrientation.get()) {
        RemoteAutomatorListener.log.debug("Remote device " + remoteListener.serialNumber + " orientation changed from " + remoteListener.currentOrientation.get() + " to " + data
            .getOrientation());

        remoteListener.currentOrientation.set(data.getOrientation());
        remoteListener.listenerManager.setOrientation(remoteListener.currentOrientation.get());
      }

      remoteListener.currentActivity = data.getCurrentAppActivity();
      remoteListener.currentPackage = data.getCurrentAppPackage();


    } catch (Throwable throwable) {
      // Throws the original exception unchanged and unchecked, so socket timeouts and I/O errors
      // reach the base loop's handlers as their own types.
      throw rethrow(throwable);
    }
  }

  /**
   * The unchecked cast lets a checked exception escape without a throws clause; the return type
   * lets callers write throw before the call.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
   throw (T)t;
  }

  /**
   * Prefix is the data type's package with its trailing dot. resolveClass strips array brackets
   * and the L...; wrapper, then accepts primitive codes, classes directly in that package and
   * classes directly in java.lang. For example, "[B" and "[Ljava.lang.String;" pass, while
   * java.util.ArrayList or a class in a subpackage is refused with InvalidClassException.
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
          throw new InvalidClassException(name, "Unexpected class in monitor stream");
        }
        return super.resolveClass(desc);
      }
    };
  }
}
