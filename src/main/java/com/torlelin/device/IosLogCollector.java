/*
 * Collects an iOS device's syslog into the device log collector by starting a reader thread at
 * construction. That thread polls either a remote agent service or a local screen source, chosen
 * by whether the device info is remote. The running and stop flags are volatile because the reader
 * thread reads them while close sets them. close waits briefly for that thread before releasing
 * the agent client, and parseSyslog turns raw syslog text into LogInfo entries.
 */
package com.torlelin.device;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.IosDevicesService;
import com.torlelin.device.ios.ScreenSource;
import com.torlelin.imagestudio.LogInfo;
import com.torlelin.imagestudio.LogInfoCreator;
import com.torlelin.imagestudio.logging.DeviceLogCollector;
import com.torlelin.utils.CachedPattern;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;

public class IosLogCollector extends DeviceLogCollector {

  static final Logger _log = Logger.getLogger(IosLogCollector.class);

  volatile boolean running = false;
  private final IosDeviceController device;

  volatile boolean stop = false;
  private Thread thread = null;
  ScreenSource iosDevice = null;
  IosDevicesService iosService = null;


  public IosLogCollector(int id, IosDeviceController device) {
    super(device, id);
    // The remote host address must have the form host:port and is split on the colon; a missing or
    // non-numeric port makes construction throw before the reader thread starts.
    if (device.getDeviceInfo().isRemote()) {
      final String[] dhmIpPort = device.getDeviceInfo().getHostAddress().split(":");
      iosService = AgentManagementClientFactory.createIosService(dhmIpPort[0], Integer.parseInt(dhmIpPort[1]), 30000, device.getDeviceInfo().isSecure());
    } else {
      iosDevice = ScreenSource.open(device.getDeviceInfo().getDeviceSerialNumber(), device.isEmulator());
    }
    this.device = device;
    running = true;
    thread = new IosLogReaderThread(this, "iOS log collection", device);
    thread.start();
  }

  @Override
  public void close() {
    running = false;
    stop = true;
    try {
      // Waits at most 2000 ms for the reader thread, which sleeps one second between polls; an
      // interrupt here is ignored and closing continues.
      thread.join(2000);
    } catch (InterruptedException e) {
    }
    // The agent client is this collector's own; the local source is shared by the device's
    // collectors.
    AgentManagementClientFactory.closeClient(iosService);
  }


  @Override
  public boolean isRunning() {
    return running;
  }


  private static final CachedPattern SYSLOG_PATTERN =
                                                    CachedPattern
                                                                 .of("\\w\\w\\w\\s+\\d+\\s+(\\d+\\:\\d+\\:\\d+)\\s+(\\S+)\\s+(\\w+)\\[(\\d+)\\]\\s+\\<(\\w+)\\>\\:(.*)");

  /**
   * Null or empty input gives an empty list; otherwise each non-empty line becomes one entry. For
   * 'Jan  5 10:11:12 phone app[42] <Notice>: hi' the groups give time 10:11:12, host phone,
   * process app, pid 42, level Notice and message ' hi', keeping the space after the colon.
   */
  static Iterable<LogInfo> parseSyslog(String message) {
    List<LogInfo> messages = new LinkedList<LogInfo>();
    if (message != null && !message.isEmpty()) {
      String[] lines = message.split("\n");
      // One creator serves every line of this call, so a non-matching line takes whatever current
      // state the creator holds at that point.
      LogInfoCreator logInfoCreator = LogInfoCreator.create();
      for (String line : lines) {
        if (!line.isEmpty()) {
          Matcher matcher = SYSLOG_PATTERN.matcher(line);
          LogInfo logInfo;
          if (matcher.matches()) {
            logInfoCreator.withTime(matcher.group(1)).withHost(matcher.group(2)).withProcess(matcher.group(3)).withPid(matcher.group(4)).withLevel(matcher.group(5))
                          .withMessage(matcher.group(6));
            logInfo = logInfoCreator.build();
          } else {
            // a line that does not match the syslog format is kept as a message of its own
            logInfo = new LogInfo(line, logInfoCreator.getCurrent());
          }
          if (logInfo != null) {
            messages.add(logInfo);
          }
        }
      }
    }
    return messages;
  }

}
