/*
 * Creates a session from the request's "desiredCapabilities" for Android or iOS. Both paths trim
 * keys, apply defaults, set the project directory, start the reporter and store its URL, and check
 * the platform. They then build a SessionState, register it and an optional CommandReporter with
 * commandFactory, set the context, report the setup, and apply the capabilities, which ends by
 * switching context and launching the app. Any failure leaves as an STAppiumException carrying the
 * report URL when one is known. reportResult then closes reporting, and on failure it also
 * releases the client and resets the factory.
 */
package com.torlelin.image.agent.appium.backend.commands.session;

import com.torlelin.appsetup.AppConfig;
import com.torlelin.image.agent.appium.Capability;
import com.torlelin.image.agent.appium.SessionCapabilities;
import com.torlelin.image.agent.appium.backend.capabilities.BooleanPair;
import com.torlelin.image.agent.appium.backend.capabilities.CapabilityDefaults;
import com.torlelin.image.agent.appium.backend.capabilities.CapabilityReader;
import com.torlelin.image.agent.appium.backend.capabilities.ReportOptions;
import com.torlelin.image.agent.appium.backend.commands.CommandName;
import com.torlelin.image.agent.appium.backend.commands.CommandReporter;
import com.torlelin.image.agent.appium.backend.commands.CommandResult;
import com.torlelin.image.agent.appium.backend.commands.PlatformCommand;
import com.torlelin.image.agent.appium.backend.commands.device.OrientationCommand;
import com.torlelin.image.agent.appium.backend.commands.network.NetworkVirtualizationHelper;
import com.torlelin.image.agent.appium.backend.context.Context2;
import com.torlelin.image.agent.appium.backend.errors.STAppiumException;
import com.torlelin.image.agent.appium.backend.session.SessionState;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class CreateSessionCommand extends PlatformCommand {

  /**
   * Default timeout in milliseconds that applyCapabilities sets on the controller for every new
   * session.
   */
  private static final int DEFAULT_IMPLICIT_WAIT_MS = 1000;
  /**
   * Capability key that holds the report URL, both when it is added to the capabilities and when
   * it is appended to error messages.
   */
  public static final String REPORT_URL_KEY = "reportUrl";
  // iOS versions below this one run with UIAutomation
  private static final int MIN_XCUITEST_IOS_VERSION = 9;

  /**
   * Compares the trimmed "platformName" with the expected platform, ignoring case; a missing key
   * reads as "", which fails the check. The error message includes the session query built from
   * the same map.
   */
  @SuppressWarnings("SameParameterValue")
  private void checkPlatform(Map<String, Object> zzcaps, String expectedPlatform) {
    String actual = zzcaps.getOrDefault("platformName", "").toString().trim();
    expectedPlatform = expectedPlatform.trim();
    if (!actual.equalsIgnoreCase(expectedPlatform)) {
      SessionCapabilities sessionCapabilities = new SessionCapabilities(zzcaps);
      throw STAppiumException.newBadParametersException(
          String.format("requested %s platform but specified a query for an %s device (query=%s)", actual, expectedPlatform, sessionCapabilities.getQuery()));
    }
  }

  /**
   * Android path. The reporter starts before the platform check, so a wrong platform still finds a
   * report URL to append to the error.
   */
  @Override
  @SuppressWarnings("unchecked")
  protected void executeOnAndroid() {
    // Both locals start as null so the catch blocks can run even if the failure happens before the
    // capabilities map exists.
    Optional<String> reportUrl = null;
    Map<String, Object> desiredCapabilities = null;
    try {
      Map<String, Object> trimmedCapabilities = copyCapabilities(getMap("desiredCapabilities"));
      desiredCapabilities = CapabilityDefaults.applyDefaultCapabilities(trimmedCapabilities);
      setProjectDirectory(desiredCapabilities);
      reportUrl = initReporter(desiredCapabilities);
      // A reportUrl the client already sent is kept, and the reporter's URL is ignored.
      if(shouldAddReportUrl(reportUrl, desiredCapabilities)) {
          desiredCapabilities.put(REPORT_URL_KEY, reportUrl.get());
      }
      checkPlatform(trimmedCapabilities, "Android");

      if (AppConfig.useApplicationManager && commandFactory.getReportTitle() != null) {
        desiredCapabilities.put("chromeDriverSessionId", commandFactory.getReportTitle());
      }
      // The session is registered with commandFactory before applyCapabilities, because that step
      // creates and runs further commands through the factory.
      SessionState session = new SessionState(desiredCapabilities);
      commandFactory.setSession(session);
      if (CapabilityReader.getReportOptions(desiredCapabilities).isPresent()) {
        mOptCommandReporter = Optional.of(new CommandReporter(mController));
        commandFactory.setCommandReporter(mOptCommandReporter.get());
      }

      // this.session must be set and its context chosen before reportInitContext and
      // applyCapabilities, which both read session.getContext().
      this.session = session;
      Context2 contextType = CapabilityReader.getContextType(desiredCapabilities);
      session.setContext(contextType);
      reportActualCapabilities(desiredCapabilities);
      reportInitContext(desiredCapabilities);
      applyCapabilities(desiredCapabilities);
      // The wake device action is sent only on Android, after the app has been launched.
      mController.deviceAction("wake");

      setResult(desiredCapabilities);
    } catch (STAppiumException e) {
      appendReportUrl(desiredCapabilities, e);
      throw e;
    } catch (Exception e) {
      _log.error(e.getMessage(), e);
      STAppiumException appiumException = STAppiumException.newSessionNotCreateException(e.getMessage());
      appendReportUrl(desiredCapabilities, appiumException);
      throw appiumException;
    }
  }

  /**
   * Returns true only when the reporter produced a URL and the capabilities do not already hold
   * one.
   */
  private boolean shouldAddReportUrl(Optional<String> reportUrl, Map<String, Object> capabilities) {
    return reportUrl.isPresent() && !capabilities.containsKey(REPORT_URL_KEY);
  }

  /**
   * iOS path: same setup as Android, plus choosing the automation name, alert and location
   * handling, and forced keyboard closing.
   */
  @SuppressWarnings({"unchecked", "ConstantConditions"})
  @Override
  protected void executeOnIos() {
    Optional<String> reportUrl = null;
    Map<String, Object> desiredCapabilities = null;
    try {
      Map<String, Object> trimmedCapabilities = copyCapabilities(getMap("desiredCapabilities"));
      desiredCapabilities = CapabilityDefaults.applyDefaultCapabilities(trimmedCapabilities);
      setProjectDirectory(desiredCapabilities);
      reportUrl = initReporter(desiredCapabilities);
      if(shouldAddReportUrl(reportUrl, desiredCapabilities)) {
          desiredCapabilities.put(REPORT_URL_KEY, reportUrl.get());
      }
      checkPlatform(trimmedCapabilities, "iOS");

      // Must run before isUiAutomation is read for the context type, for the automation report,
      // and for the alert checks, since it can overwrite automationName.
      setAutomationName(desiredCapabilities);
      Context2 contextType = CapabilityReader.getContextTypeFor(desiredCapabilities, CapabilityReader.isUiAutomation(desiredCapabilities));
      SessionState sessionState = new SessionState(desiredCapabilities);
      commandFactory.setSession(sessionState);
      if (CapabilityReader.getReportOptions(desiredCapabilities).isPresent()) {
        mOptCommandReporter = Optional.of(new CommandReporter(mController));
        commandFactory.setCommandReporter(mOptCommandReporter.get());
      }

      sessionState.setContext(contextType);
      this.session = sessionState;

      reportActualCapabilities(desiredCapabilities);
      reportInitAutomation(desiredCapabilities);
      reportInitContext(desiredCapabilities);

      // The alert and location checks read trimmedCapabilities for what the client sent
      // explicitly, and desiredCapabilities for values after defaults.
      applyAlertCapabilities(desiredCapabilities, trimmedCapabilities);
      applyLocationServices(trimmedCapabilities);
      setCloseKeyboardForced();
      applyCapabilities(desiredCapabilities);


      setResult(desiredCapabilities);
    } catch (STAppiumException e) {
      appendReportUrl(desiredCapabilities, e);
      throw e;
    } catch (Exception e) {
      _log.error(String.valueOf(e), e);
      STAppiumException appiumException = STAppiumException.newSessionNotCreateException(e.getMessage());
      appendReportUrl(desiredCapabilities, appiumException);
      throw appiumException;
    }
  }

  private void setCloseKeyboardForced() {
    mController.setProperty("ios.close.keyboard.should.be.forced", "true");
  }

  /**
   * Accepts a null map, which happens when the failure came before the defaults were applied. A
   * URL such as "u" appends "(reportUrl=u)", while a missing or empty URL leaves the message
   * unchanged.
   */
  private void appendReportUrl(Map<String, Object> desiredCapabilities, STAppiumException appiumException) {
    String reportUrl = desiredCapabilities == null ? "" : desiredCapabilities.getOrDefault(REPORT_URL_KEY, "").toString();
    if (!reportUrl.isEmpty()) {
      appiumException.appendMessage("(reportUrl=" + reportUrl + ")");
    }
  }

  /**
   * Reports the session's context under its Appium name, or "CHROMIUM" when the first browser
   * option flag is set and the context is web.
   */
  private void reportInitContext(Map<String, Object> desiredCapabilities) {
    mOptCommandReporter.ifPresent(cr -> {
      long timestamp = System.currentTimeMillis();
      BooleanPair browserOptions = CapabilityReader.getBrowserOptions(desiredCapabilities);
      String argument = session.getContext().getAppiumName();
      if (browserOptions.first && session.getContext().isWeb()) {
        argument = "CHROMIUM";
      }
      String reportName = "Init Context [" + argument + "]";
      cr.reportResult(reportName, true, argument, false, timestamp, System.currentTimeMillis());
    });
  }

  private void reportInitAutomation(Map<String, Object> desiredCapabilities) {
    mOptCommandReporter.ifPresent(cr -> {
      long timestamp = System.currentTimeMillis();
      String argument = CapabilityReader.isUiAutomation(desiredCapabilities) ? AutomationNames.UIAUTOMATION_AUTOMATION : AutomationNames.XCUITEST_AUTOMATION;
      String reportName = "Init Automation [" + argument + "]";
      cr.reportResult(reportName, true, argument, false, timestamp, System.currentTimeMillis());
    });
  }

  /**
   * Works on a copy, so removing the password from the report leaves the session's capabilities
   * unchanged.
   */
  private void reportActualCapabilities(Map<String, Object> desiredCapabilities) {
    mOptCommandReporter.ifPresent(cr -> {
      long timestamp = System.currentTimeMillis();
      Map<String, Object> reportable = new HashMap<>(desiredCapabilities);
      reportable.remove(Capability.PASSWORD.capName);
      mController.addCapabilitiesToReport(reportable);
      String reportName = "Init Actual Capabilities";
      cr.reportResult(reportName, true, reportable, false, timestamp, System.currentTimeMillis());
    });
  }

  /**
   * Trims keys, not values. If two keys become equal after trimming, such as "app" and " app", the
   * one iterated last wins.
   */
  private Map<String, Object> copyCapabilities(Map<String, Object> input) {
    Map<String, Object> r = new HashMap<>();
    input.entrySet().forEach(entry -> r.put(entry.getKey().trim(), entry.getValue()));
    return r;
  }

  /**
   * Under UIAutomation, either alert capability reported by hasCapability in the client's map
   * fails session creation, and the message shows its flag value. With either automation, both
   * flags true after defaults also fail. Otherwise each true flag sets its controller property.
   */
  private void applyAlertCapabilities(Map<String, Object> desiredCapabilities, Map<String, Object> ZZCaps) {
    boolean isUiAutomation = CapabilityReader.isUiAutomation(desiredCapabilities);
    boolean isZZAutoAcceptAlerts = CapabilityReader.hasCapability(ZZCaps, Capability.AUTO_ACCEPT_ALERTS);
    boolean isZZAutoDismissAlerts = CapabilityReader.hasCapability(ZZCaps, Capability.AUTO_DISMISS_ALERTS);
    boolean isAutoAcceptAlerts = CapabilityReader.getFlag(desiredCapabilities, Capability.AUTO_ACCEPT_ALERTS);
    boolean isAutoDismissAlerts = CapabilityReader.getFlag(desiredCapabilities, Capability.AUTO_DISMISS_ALERTS);
    String exceptionMsgZZCaps = "cannot set capability '%s' to '%s', this capability supported only on iOS " + MIN_XCUITEST_IOS_VERSION + " and higher.";

    if (isUiAutomation && isZZAutoAcceptAlerts) {
      throw STAppiumException.newSessionNotCreateException(String.format(exceptionMsgZZCaps, Capability.AUTO_ACCEPT_ALERTS.capName, String.valueOf(isAutoAcceptAlerts)));
    }
    if (isUiAutomation && isZZAutoDismissAlerts) {
      throw STAppiumException.newSessionNotCreateException(String.format(exceptionMsgZZCaps, Capability.AUTO_DISMISS_ALERTS.capName, String.valueOf(isAutoDismissAlerts)));
    }
    if (isAutoAcceptAlerts && isAutoDismissAlerts) {
      throw STAppiumException.newSessionNotCreateException("Cannot set both capabilities '" +
          Capability.AUTO_ACCEPT_ALERTS.capName + "' and '" +
          Capability.AUTO_DISMISS_ALERTS.capName + "' simultaneously to true");
    }

    if (isAutoAcceptAlerts) {
      mController.setProperty("ios.auto.accept.alerts", "false");
      mController.setProperty("ios.auto.accept.alerts", "true");
    }
    if (isAutoDismissAlerts)  {
      mController.setProperty("ios.auto.dismiss.alerts", "false");
      mController.setProperty("ios.auto.dismiss.alerts", "true");
    }
  }

  /**
   * Parses the major number from the "device.version" text, so "12.4.1" gives 12. Any failure,
   * including a missing or non-numeric value, is logged and returns -1.
   */
  public int getIosMajorVersion() {
    int iosMajorVersion = -1;
    try {
      iosMajorVersion = Integer.parseInt(((String) mController.getDeviceProperty("device.version").get("text")).split("\\.")[0].trim());
    } catch (Exception e) {
      _log.error("Failed to get device platform version, " + e.getStackTrace());
    }
    return iosMajorVersion;
  }

  public void applyLocationServices(Map<String, Object> desiredCapabilities) {
    if (CapabilityReader.getFlag(desiredCapabilities, Capability.LOCATION_SERVICES_AUTHORIZED)) {
      mController.enableMockLocation();
    }
  }

  /**
   * Case-insensitive match against the two names in AutomationNames.
   */
  private static boolean isAutomationName(String automationName) {
    return AutomationNames.UIAUTOMATION_AUTOMATION.equalsIgnoreCase(automationName)
              || AutomationNames.XCUITEST_AUTOMATION.equalsIgnoreCase(automationName);
  }

  /**
   * A known major version from 1 to 8 forces UIAutomation whatever the client asked for. An
   * unknown version (-1) or 9 and above keeps the client's name if it is one of the two known
   * names, and otherwise sets XCUITest. Example: version 13 with "appium" becomes XCUITest, while
   * version 13 with "uiautomation" is kept.
   */
  private void setAutomationName(Map<String, Object> desiredCapabilities) {
    int iosMajorVersion = getIosMajorVersion();
    if (iosMajorVersion > 0 && iosMajorVersion < MIN_XCUITEST_IOS_VERSION) {
      desiredCapabilities.put(Capability.AUTOMATION_NAME.capName, AutomationNames.UIAUTOMATION_AUTOMATION);
    } else {
      String automationName = CapabilityReader.getAutomationName(desiredCapabilities);
      if (!isAutomationName(automationName)) {
        desiredCapabilities.put(Capability.AUTOMATION_NAME.capName, AutomationNames.XCUITEST_AUTOMATION);
      }
    }
  }

  /**
   * Each known capability becomes a controller property; a property that fails to set is logged
   * and skipped, so it does not abort the session.
   */
  private void applyCapabilities(Map<String, Object> desiredCapabilities) {
    CapabilityReader.getKnownCapabilityStrings(desiredCapabilities).forEach((k,v) -> {
      try {
        mController.setProperty(k, v);
      } catch (Exception e) {
        _log.error(String.valueOf(e), e);
      }
    });

    CapabilityReader.getOrientation(desiredCapabilities).ifPresent((o) -> OrientationCommand.setOrientation(mController, o));
    // A profile that is missing or invalid throws from applyProfile, and executeOnAndroid or
    // executeOnIos turns that into a session-not-created error.
    CapabilityReader.getNvProfile(desiredCapabilities).ifPresent(e -> {
        NetworkVirtualizationHelper.applyProfile(mController, e);
        session.markTerminated();
    });

    copyDeviceCategory(desiredCapabilities, "device.category");

    _log.info("implicit wait default timeout is: " + DEFAULT_IMPLICIT_WAIT_MS + " [ms]");
    mController.setDefaultTimeout(DEFAULT_IMPLICIT_WAIT_MS);

    // Copies "desired" from the raw request map, not the trimmed copy; if the request has no such
    // entry, a null value is stored.
    desiredCapabilities.put("desired",getMap("desiredCapabilities").get("desired"));

    // The context switch and app launch go through commandFactory, which relies on the session
    // registered earlier.
    commandFactory.createCommand(CommandName.SWITCH_TO_CONTEXT,
        ImmutableMap.of("name", session.getContext().getAppiumName())).execute();

    // Chrome sessions skip the app launch; for any other session, a failed launch aborts creation
    // with the launch message.
    if (!CapabilityReader.isChrome(desiredCapabilities)) {
      CommandResult launchAppResult = commandFactory.createCommand(CommandName.LAUNCH_APP).execute();
      if (!launchAppResult.isSuccess()) {
        throw STAppiumException.newSessionNotCreateException(launchAppResult.getMessage());
      }
    }
  }

  /**
   * Every key given receives the value of the device's "device.category" property. A read failure
   * is logged and leaves that key absent.
   */
  private void copyDeviceCategory(Map<String, Object> desiredCapabilities, String... vendorCapNames) {
    for (String key : vendorCapNames) {
      try {
        String category = mController.getDeviceProperty("device.category").get("text").toString();
        desiredCapabilities.put(key, category);
      } catch (Exception e) {
        _log.warn("Failed to get device property '" + key + "'", e);
      }
    }
  }

  private void setProjectDirectory(Map<String, Object> desiredCapabilities) {
    CapabilityReader.getProjectBaseDirectory(desiredCapabilities).ifPresent(projectBaseDirectory -> {
      _log.info("setting project base directory: " + projectBaseDirectory);
      mController.setProjectBaseDirectory(projectBaseDirectory);
    });
  }

  /**
   * With report options, configures the reporter and opens a "New Session [platform]" steps group
   * that reportResult closes, and returns the reporter's "text" value. Without them, turns
   * reporting off, drops pass images, sets speed to FAST, and returns empty.
   */
  private Optional<String> initReporter(Map<String, Object> desiredCapabilities) {
    Optional<ReportOptions> optReportOpts = CapabilityReader.getReportOptions(desiredCapabilities);
    if (optReportOpts.isPresent()) {
      ReportOptions reportOpts = optReportOpts.get();
      _log.info("set reporter directory: " + reportOpts.directory);
      _log.info("set reporter format: " + reportOpts.format);
      _log.info("set test name: " + reportOpts.testName);
      Map<String, Object> reporterResult = mController.setReporter(reportOpts.format, reportOpts.directory, reportOpts.testName);
      mController.setShowReport(true);
      String platformName = String.valueOf(desiredCapabilities.get("platformName"));
      mController.startStepsGroup("New Session [" + platformName + "]");
      return Optional.ofNullable(reporterResult.get("text")).map(String::valueOf);
    } else {
      _log.info("not using report");
      mController.setShowReport(false);
      mController.setShowPassImageInReport(false);
      mController.setSpeed("FAST");
      return Optional.empty();
    }
  }

  @Override
  protected void reportResult(CommandResult result) {
    if (result.isSuccess()) {
      if (mOptCommandReporter.isPresent()) {
        mController.stopStepsGroup();
        mController.setShowReport(false);
      }
    } else {
      // A failure before the session state is made (platform check, appium version) has no session to refresh.
      if (session != null) {
        refreshIfNeeded();
      }
      mOptCommandReporter.ifPresent(cr -> {
        long startTime = context.getStartTimestamp();
        long endTimestamp = context.getEndTimestamp();
        cr.reportResult("Error", false, result.getMessage(), false, startTime, endTimestamp);

        mController.stopStepsGroup();
        mController.setShowReport(false);
        mController.generateReport(false);
      });
      mController.releaseClient();
      commandFactory.reset();
    }
  }

}
