/*
 * Installs an application on a device off the event thread for the recording flow: doInBackground
 * calls install, which hands the device to the app bundle. When the work ends, either way, done
 * closes the progress dialog.
 */
package com.torlelin.recorder;

import com.torlelin.License.ImageStudioHelpers;

import imagestudio.ProgressDialog;

import javax.swing.SwingWorker;

final class InstallAppWorker extends SwingWorker<Void, Void> {
   private ProgressDialog dialog;
   private com.torlelin.device.AbstractDevice device2;
   private com.torlelin.imagestudio.apps.AppData app;

   public InstallAppWorker(RecordManager recordManager, ProgressDialog progressDialog,
         com.torlelin.device.AbstractDevice device3, com.torlelin.imagestudio.apps.AppData appBundle) {
      this.dialog = progressDialog;
      this.device2 = device3;
      this.app = appBundle;
   }

   private Void install() {
      try {
         app.install(device2);
      } catch (Exception e) {
         // A failure shows an error dialog and is then rethrown as a RuntimeException, which
         // SwingWorker.get reports to the waiting caller wrapped in an ExecutionException.
         ImageStudioHelpers.reportError("Failed to install the application", "Recording");
         throw new RuntimeException("Failed to install the application: " + e.getMessage());
      }
      return null;
   }
   
   protected final void done() {
      this.dialog.dispose();
      super.done();

   }

   @Override
   protected final Void doInBackground() {
     return install();
   }

}
