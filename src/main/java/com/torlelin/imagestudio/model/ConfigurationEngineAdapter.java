/*
 * Answers the configuration engine's questions for one ImageStudioConfiguration. A few answers
 * read settings from the owner on every call, and the rest are fixed durations and numbers.
 * Nothing is cached, so a setting changed through the owner shows up on the next query.
 */
package com.torlelin.imagestudio.model;

import com.torlelin.configuration.ICommonConfigurationEngineDHM;
import com.torlelin.device.DeviceInfoInterface;
import com.torlelin.device.DeviceSetting;
import com.torlelin.device.DeviceUtils;
import com.torlelin.utils.concurrent.Duration;

import org.apache.commons.lang3.StringUtils;

class ConfigurationEngineAdapter implements ICommonConfigurationEngineDHM {
  final ImageStudioConfiguration owner;

  ConfigurationEngineAdapter(ImageStudioConfiguration owner) {
    this.owner = owner;
  }

  @Override
  public Boolean shouldConnectToRunningPaltielX(DeviceInfoInterface deviceInfo) {
    String stringValue = DeviceUtils.getDeviceProperty(deviceInfo, DeviceSetting.CONNECT_TO_RUNNING_PALTIELX.getKey(), true);
    // Three outcomes: null when the device property is empty or missing, otherwise
    // Boolean.parseBoolean, so "TRUE" gives true and "yes" gives false.
    return StringUtils.isEmpty(stringValue) ? null : Boolean.parseBoolean(stringValue);
  }

  public Duration getInterruptConditionProbationInterval() {
    return Duration.ms(10L);
  }

  public Duration getAdbExecutionWaitPeriod() {
    return Duration.sec(10);
  }

  public Duration getOrientationPollingPeriod() {
    return Duration.ms(500L);
  }

  public double getImageScale() {
    return 1.0;
  }

  public boolean toTraceMinicap() {
    // Both trace flags are substring tests on the same minicap.trace setting: "true,fsm" turns on
    // both traces, and "fsm" alone turns on only the FSM one.
    return owner.getStringOrDefault(ProjectProperty.TRACE_MINICAP).contains("true");
  }

  public boolean toTraceFsmTransitions() {
    return owner.getStringOrDefault(ProjectProperty.TRACE_MINICAP).contains("fsm");
  }

  public long getInaccuracyLevelOfNotificationPeriod(long notificationPeriodInMsec) {
    // Integer division: 500 gives 100, and any period below 5 gives 0.
    return notificationPeriodInMsec / 5;
  }

  public Duration getIntervalBetweenCreationRetries() {
    return Duration.ms(100L);
  }

  public Duration getTimeoutOfAnAttemptToTakeFirstScreenshot() {
    return getAdbExecutionWaitPeriod();
  }

  public Duration getTimeoutOfAllAttemptsToStartMinicap() {
    // Derived from the 10-second single-attempt timeout through times(4).
    return getTimeoutOfAnAttemptToTakeFirstScreenshot().times(4);
  }

  public boolean shouldSendWholeScreens() {
    return owner.getBoolean(ProjectProperty.MINICAP_SEND_WHOLE_SCREENS);
  }

  public long getScreenMaxWait() {
    return 5000;
  }

  @Override
  public boolean shouldMinicapListenToUiAutomatorOrientation() {
    return owner.getBoolean(ProjectProperty.MINICAP_LISTEN_UIAUTOMATION_ORIENTATION);
  }
}
