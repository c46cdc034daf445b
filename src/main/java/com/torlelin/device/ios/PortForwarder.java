package com.torlelin.device.ios;

import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

public interface PortForwarder
{
   // Stops the proxy:
   void close();

   Map<Integer, Pair<String, String>> getPortInfo();

   void registerPort(String ipAddress, int port);

   /**
    * Call this method to establish a port-forwarding thread. After the method is finished, call registerPort()
    * to register the remote TCP port with the port-forwarding process.
    * @param udid the iPhone udid.
    * @param pid2 An optional PID number. If equal to null, then it is ignored.
    * @param port the device-side port
    * @return the local host name
    */
   String launch(String udid, Integer pid2, int port);

   boolean isAlive();
}
