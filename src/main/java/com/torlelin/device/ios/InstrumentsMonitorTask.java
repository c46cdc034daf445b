/*
 * Runs on the background executor and blocks in monitor_instruments_connection for the life of the
 * native session. When that call returns or throws, the task logs it and always closes the
 * connection, so the next cache lookup builds a new session.
 */
package com.torlelin.device.ios;

class InstrumentsMonitorTask implements Runnable {

   final InstrumentsConnection instrumentsConnection;

   InstrumentsMonitorTask(InstrumentsConnection connection){
      instrumentsConnection = connection;
   }

   @Override
   public void run(){
      try {
         ExperideviceLibrary.monitor_instruments_connection(instrumentsConnection.instrumentsHandle);
         // If close was already called, the return is expected and nothing is logged.
         if (!instrumentsConnection.isClosed()) {
            // Possibility of dtservicehub connection break
            InstrumentsConnection._log.warn("InstrumentsConnectionWrapper: monitor_instruments_connection exited. Probably due to dtservicehub restart.");
         }
      } catch (Exception e) {
         InstrumentsConnection._log.warn(e.getMessage(), e);
      } finally{
         instrumentsConnection.close();
      }
   }

}
