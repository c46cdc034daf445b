/*
 * Polls syslog data for an IosLogCollector about once a second until the owner's stop flag is set,
 * and hands every parsed entry to the owner's addMessage.
 */
package com.torlelin.device;

import com.torlelin.imagestudio.LogInfo;
import com.torlelin.utils.Waiter;

class IosLogReaderThread extends Thread {

  final IosDeviceController device;

  final IosLogCollector owner;

  IosLogReaderThread(IosLogCollector owner, String name, IosDeviceController device) {
    super(name);
    this.owner = owner;
    this.device = device;
  }

  @Override
  public void run() {
    boolean firstTime = true;
    while (!owner.stop) {
      Object listMessages = null;
      // Remote devices use the owner's agent client. A failure before any successful call ends the
      // thread, while later failures are logged and polling continues.
      if (device.getDeviceInfo().isRemote() && owner.iosService != null) {
        try {
           listMessages = owner.iosService.getSyslogData(device.getDeviceInfo().getDeviceSerialNumber());
          firstTime = false;
        } catch (Exception e1) {
          if (firstTime) { // support older DHM versions (first try fail)
            IosLogCollector._log.error("Fail to get log data (first try), can be due to old device host machine < 9.3", e1);
            break;
          } else {
            IosLogCollector._log.error("Fail to get log data", e1);
          }
        }
      } else {
        listMessages = owner.iosDevice.getScreen();
      }
      if (listMessages != null) {
        (listMessages instanceof String ? IosLogCollector.parseSyslog(listMessages.toString()) : (Iterable<LogInfo>) listMessages).forEach(msg -> owner.addMessage(msg));
      }
      Waiter.sleep(1000L);
    }
  }
}
