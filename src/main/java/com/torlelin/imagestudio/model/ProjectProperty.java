/*
 * Catalogue of named configuration settings. Each pairs the key string stored in the properties
 * with a ValueSpec that says which values are valid and what the default is.
 * ImageStudioConfiguration looks a setting up by toString() and hands the raw string here. Null
 * means the spec default; anything else is checked and, for typed reads, parsed. Validation only
 * logs a warning and never rejects a value.
 */
package com.torlelin.imagestudio.model;

import static com.torlelin.utils.ParseUtils.parseBoolean;
import static com.torlelin.utils.ParseUtils.parseInt;

import com.torlelin.image.agent.InternalException;

import org.apache.log4j.Logger;

public enum ProjectProperty {
  /**
   * BooleanValueSpec accepts only "true" and "false"; the constructor argument is the default used
   * when the key is missing.
   */
  ENABLE_IOS_IMAGES_CACHING_ALGORITHM("enable.ios.images.caching", new BooleanValueSpec(true)),
  /**
   * IntegerRangeSpec(default, min) allows values from min up to Integer.MAX_VALUE; a missing key
   * here reads as 2000.
   */
  LAUNCH_WAIT_FOR_APP_IN_MILLISECONDS("launch.wait.for.app.in.milliseconds", new IntegerRangeSpec(2000, 0)),
  INSTRUMENTATION_SECURITYMODE("instrumentation.disable_security_mode", new BooleanValueSpec(true)),
  INSTRUMENTATION_NEW_VERSION("instrumentation.use_new_instrumentation", new BooleanValueSpec(false)),

  /**
   * The address of the Cloud server to connect.
   */
  NETWORK_SERVER("network.server", new StringValueSpec(null)),
  LANG_PROPERTIES_ESCAPE_CHARACTERS("lang.properties.escape.characters", new BooleanValueSpec(true)),

  CAMERA_MOCK_TARGET_FOLDER("camera.mock.destination", new IntegerRangeSpec(0, 1)),
  UPDATE_DEVICE_INTERACTIONS_INTERVAL("update.device.interactions.interval", new IntegerRangeSpec(5, 1)),
  POLLING_LICENSE_EXPIRATION_INFO_INTERVAL("polling.license.expiration.interval", new IntegerRangeSpec(30, 5)),
  POLLING_LICENSE_ACCESS_INFO_INTERVAL("polling.license.access.interval", new IntegerRangeSpec(30000, 0)),
  POLLING_USER_INFO_INTERVAL("polling.user.info.interval", new IntegerRangeSpec(10000, 5000)),
  /**
   * Minimum 3 with default 4, so "2" is logged as invalid.
   */
  REQUEST_ATTEMPTS("cloud.server.request.timeout.limit", new IntegerRangeSpec(4, 3)),
  REQUEST_TIME_OUT_INTERVAL("cloud.server.request.timeout.interval", new IntegerRangeSpec(4500, 1000)),
  CLOUD_SERVERS_CONNECTIVITY_PERIOD("cloud.servers.connectivity.period", new IntegerRangeSpec(3000, 1000)),
  POLLING_DEVICES_INFO_INTERVAL("cloud.server.poll.interval", new IntegerRangeSpec(5000, 1000)),
  POLLING_CONFIGURATION_INTERVAL("cloud.server.configuration.interval", new IntegerRangeSpec(60, 1000)),
  MONITOR_CLOUD_CONNECTIVITY_INTERVAL("cloud.server.connectivity.interval", new IntegerRangeSpec(3000, 1000)),
  POLLING_APPLICATIONS_INFO_INTERVAL("cloud.server.apps.interval", new IntegerRangeSpec(10000, 1000)),
  POLLING_NV_PROFILES_INFO_INTERVAL("collect.profile.names.interval", new IntegerRangeSpec(10000, 2000)),
  POLLING_SIM_CARD_INFO_INTERVAL("collect.sim.card.interval", new IntegerRangeSpec(10000, 2000)),
  POLLING_SIM_CARD_INTERVAL("collect.sim.info.interval", new IntegerRangeSpec(10000, 2000)),
  SIM_CARD_SERVICE_COMPONENT_ENABLE("mssb.component.enable", new BooleanValueSpec(false)),
  ANDROID_INSTRUMENTATION_CAMERA("android.instrumentation.camera", new BooleanValueSpec(false)),
  ANDROID_INSTRUMENT_FINGERPRINT("android.instrument.fingerprint", new BooleanValueSpec(false)),
  ANDROID_INSTRUMENT_FINGERPRINT_SECURE("android.instrument.fingerprint.secure", new BooleanValueSpec(false)),
  /**
   * The three-argument form sets an upper bound: values from 0 to 100000 are valid, and 200000
   * draws a warning.
   */
  MAX_EVENT_LOG_SIZE("max.event.log.size", new IntegerRangeSpec(20000, 0, 100000)),
  ENABLE_ANDROID_REMOTE_DEBUG("allow.cloud.android.debug", new BooleanValueSpec(true)),
  MANUAL_ALLOW_LOCAL_DEVICES("local_manual_new_jordan", new BooleanValueSpec(false)),
  DROP_IMAGES("drop.images", new BooleanValueSpec(false)),
  /**
   * Two constants share this line, each with its own key and spec.
   */
  MANUAL_EXECUTE_ADB_PORT_FORWARD("adb.port.forward", new BooleanValueSpec(false)), ADD_FAIL_SCENE("add.fail.scene", new BooleanValueSpec(true)),
  IOS_ESCAPE_NON_INSTRUMENTED_DUMP_ATTRIBUTES("ios.non-instrumented.dump.escape.attributes", new BooleanValueSpec(false)),
  IOS_NON_INSTRUMENTED_DUMP_PARAMETERS("ios.non-instrumented.dump.parameters", new StringValueSpec(null)),
  IOS_NON_INSTRUMENTED_DUMP_NODE_BASED_BUNDLE("ios.non-instrumented.dump.node-based.bundle", new StringValueSpec(null)),
  IOS_NON_INSTRUMENTED_WEB_DUMP_CLASSES("ios.non-instrumented.web.dump.classes", new StringValueSpec("UIAWebView")),
  /**
   * Two constants share this line; IOS_DUMP_FOCUS_PROCESS's spec continues on the next one.
   */
  XC_ELEMENT_TYPE_INCLUDE("xcelement.type.include", new BooleanValueSpec(true)), IOS_DUMP_FOCUS_PROCESS("ios.dump.focus.process", new StringValueSpec(
      null)),
  SAFARI_WAIT_FOR_PAGE_LOAD_AFTER_LAUNCH("ios.safari.launch.timeout", new IntegerRangeSpec(40000, 1)),
  ASSERT_ELEMENT_DIMENSION("assert.element.dimension", new BooleanValueSpec(true)), ELEMENT_IDLE_TIMEOUT("element.idle.timeout", new IntegerRangeSpec(
      1500, 0)),
  ASSERT_ELEMENT_IDLE("assert.element.idle", new BooleanValueSpec(false)),
  ADB_RECOVERY("adb.recovery", new BooleanValueSpec(false)),
  MOBILE("mobile", new BooleanValueSpec(false)),
  SHRINK_REPORT_IMAGE("shrink.report.image", new BooleanValueSpec(true)),
  MAC_DISTURBANCE_PERIOD("mac.disturbance", new IntegerRangeSpec(180000, 0)),
  MANUAL_MULTI_TAB("manual.multi.tab", new BooleanValueSpec(false)),
  MAX_SCENES("max.scenes", new IntegerRangeSpec(999, 0)),
  TOP_VERSION("top.version", new StringValueSpec("")),
  JS_NAP_TIME("js.nap.time", new IntegerRangeSpec(0, 0)),
  DEVICE_RESERVATION_ENDS_SOON_TIME_BEFORE_FIRST_WARNING_IN_MINUTES("device.reservation.ends.soon.time.before.first.warning.in.minutes",
      new IntegerRangeSpec(10, 2)),
  IOS_SIMULATOR_INIT_TIMEOUT_INTERVAL("ios.simulator.init.timeout.interval", new IntegerRangeSpec(600000, 120000)),
  IOS_SIMULATOR_SHOW_NATIVE_UI("ios.simulator.show.native.ui", new BooleanValueSpec(false)),
  IOS_SIMULATOR_SLEEP_BEFORE_FIRST_LAUNCH("ios.simulator.sleep.before.first.launch", new IntegerRangeSpec(5000, 0)),
  IOS_CLOSE_KEYBOARD_SHOULD_BE_FORCED("ios.close.keyboard.should.be.forced", new BooleanValueSpec(false)),
  STLOGGER_ENABLEMENT("stlogger", new StringValueSpec("")),
  DEVICE_RESERVATION_ENDS_SOON_TIME_BEFORE_SECOND_WARNING_IN_MINUTES("device.reservation.ends.soon.time.before.second.warning.in.minutes",
      new IntegerRangeSpec(5, 1)),
  /**
   * The default is a single string with two parts separated by a semicolon.
   */
  DEVICE_LOCATION("location.dialog.initial", new StringValueSpec("0.0;0.0")),
  MAC_TOFRONT_DISABLE("mac.tofront.disable", new BooleanValueSpec(false)),
  OPEN_DEVICE_ON_RESERVE("open.device.on.reserve", new BooleanValueSpec(true)),
  KEEP_RESERVE_DIALOG_OPEN("keep.reserve.dialog.open", new BooleanValueSpec(false)),
  DBG_OVERRULE_ACCESS_IN_COMMAND_STATUS("dbg.overrule.access.in.command.status", new BooleanValueSpec(false)),
  IOS_DEVICE_LOG_TIMEOUT("ios.device.log.timeout", new IntegerRangeSpec(120000, 5000)),

  WORK_ONLY_LOCALLY("work.only.locally", new BooleanValueSpec(false)),

  ADVANCED_DEVICE_TABLE_VIEW_MODE("advanced.device.table", new BooleanValueSpec(false)),
  SUSPEND_FLOATING_DIALOG("suspend.floating.dialog", new BooleanValueSpec(false)),
  IOS_ELEMENTSENDTEXT_ACTION_FIRE("ios.elementsendtext.action.fire", new BooleanValueSpec(false)),

  IOS_COLLECT_LOGS("ios.collect.logs", new BooleanValueSpec(true)),
  PRINT_DEVICE_LOG_INTO_APP_LOG("device.log.in.app.log", new BooleanValueSpec(false)),
  IOS_FORCE_MAY_FLY_ON_INIT("ios.force.mayfly.on.init", new BooleanValueSpec(false)),
  IOS_SCREENSHOTER_USE_PALTIELX("ios.screenshoter.use.paltielx", new BooleanValueSpec(true)),
  MONITORING_DISABLE("monitoring.disable", new BooleanValueSpec(false)),
  IOS_PALTIELEX_SCREENSHOTER_SCALE_FACTOR("ios.paltielx.screenshoter.scale.factor", new StringValueSpec("")),
  /**
   * These timeouts are plain integers; IntegerRangeSpec with minimum 0 accepts any non-negative
   * value.
   */
  JIRA_CONNECT_TIMEOUT("jira.connect.timeout", new IntegerRangeSpec(30000, 0)),
  JIRA_READ_TIMEOUT("jira.read.timeout", new IntegerRangeSpec(20000, 0)),

  EXPERIBROWSER_DEFAULT("use.simple.browser", new BooleanValueSpec(false)),

  LICENSE_USE_BROADCAST("license.use.broadcast", new BooleanValueSpec(false)),

  SELECT_DEVICE_CHECKBOX("select.device.checkbox", new BooleanValueSpec(true)),

  TRUSTSTORE_PATH("truststore.path", new StringValueSpec(null)),

  TRUSTSTORE_PASSWORD("truststore.password", new StringValueSpec("")),

  DISABLE_DEBUG_MODE("disable.debug.mode", new BooleanValueSpec(false)),

  CAPTURE_DEVICE_SCREEN("capture.device.screen", new BooleanValueSpec(true)),

  ENABLE_VIDEO_CAPTION("enable.video.caption", new BooleanValueSpec(true)),

  USE_OLD_OCR("use.old.ocr", new BooleanValueSpec(false)),

  APP_INSTALL_TIMEOUT_MS("app.isntall.timeout.ms", new IntegerRangeSpec(240000, 0)),

  WEBDUMP_INCLUDE_ZERO_ELEMENTS("webdump.include.zero.elements", new BooleanValueSpec(false)),

  /**
   * ConfigurationEngineAdapter searches this text for the substrings "true" and "fsm", so it is a
   * free-form string rather than a Boolean.
   */
  TRACE_MINICAP("minicap.trace", new StringValueSpec("")),

  /**
   * Read through getBoolean by ConfigurationEngineAdapter.shouldSendWholeScreens, as is the
   * orientation setting below.
   */
  MINICAP_SEND_WHOLE_SCREENS("minicap.send.whole.screens", new BooleanValueSpec(false)),

  MINICAP_LISTEN_UIAUTOMATION_ORIENTATION("minicap.listen.uiautomation.orientation", new BooleanValueSpec(true)),

  LICENSE_EXPIRATION_WARNING_PERIOD_DAYS("license.expiration.warning.period.days", new IntegerRangeSpec(60, 1)),

  MONITOR_BATTERY("monitor.battery", new BooleanValueSpec(true)),

  MONITOR_BATTERY_DETAILED_LOG("monitor.battery.detailed.log", new BooleanValueSpec(false)),

  /**
   * Range 2 to 4 inclusive, with default 3.
   */
  MONITORING_BATTERY_STATUS("monitoring.battery.status", new IntegerRangeSpec(3, 2, 4)),

  BATTERY_REPORT_PERCENTAGE("battery.report.percentage", new BooleanValueSpec(false)),

  UIAUTOMATOR_ENABLE("automator.enable", new BooleanValueSpec(true)),
  UIAUTOMATOR_AGENT_SUPPORT("automator.agent.support", new BooleanValueSpec(true)),

  /**
   * The only direct EnumValueSpec: it accepts "http", "stream" or "websocket", with default
   * "http".
   */
  CLOUD_REMOTE_API_TYPE("cloud.remote.api.type", new EnumValueSpec(new String[] { "http", "stream", "websocket" }, "http")),
  SPLIT_VIEW_DUMP_IOS("split.view.dump.ios", new BooleanValueSpec(false)),
  IOS_HYBRID_CONSIDER_NAVIGATION_BAR("ios.hybrid.consider.navigation.bar", new BooleanValueSpec(false)),
  INCLUDE_WEB_PARENTHIDDEN("include.web.parenthidden", new BooleanValueSpec(false)),
  OBJECTSPY_SELECT_IGNOREPARENTS("objectspy.select.ignoreparents", new BooleanValueSpec(true)),
  USE_NEW_UIAUTOMAOTR("use.new.uiautomator", new BooleanValueSpec(true)),
  DUMP_ATTRS_PER_CODE_LOC("dump.attrs.per.code.loc", new StringValueSpec(null)),
  MONITORING_WITH_SINGLE_PORT("use.monitor.with.single.port", new BooleanValueSpec(false)),

  ELEMENT_VISIBILITY_LEVEL("element.visibility.level", new StringValueSpec(null)),

  PASSCODE("passcode", new StringValueSpec("")),

  CURRENT_LICENSE("current.license", new StringValueSpec("NO_LICENSE")),
  /**
   * Minimum and default are both 1.
   */
  CLOUD_LICENSE_DEVELOPMENTS("cloud.license.developments", new IntegerRangeSpec(1, 1)),
  UNIQUE_XPATH_LIMIT("uxpath.noprogress.limit", new IntegerRangeSpec(0, 1)),

  ATTACH_CRASH_LOGS("attach.crash.log.to.report", new BooleanValueSpec(false)),
  APPIUM_ENABLE_SALES_CLOUD("enable.sales.cloud", new BooleanValueSpec(false)),

  MONITOR_BATTERY_SAVE_TOTAL("monitor.battery.save.total", new BooleanValueSpec(false)),

  ANDROID_INSTALL_GRANT_PERMISSIONS("android.install.grant.permissions", new BooleanValueSpec(false));

  /**
   * Property name in the settings store, returned by toString().
   */
  private final String key;
  /**
   * Validity rule and defaults; every constant above supplies one.
   */
  private final ValueSpec values;

  /**
   * log4j logger for the warnings and errors below.
   */
  private static Logger _log = Logger.getLogger(ProjectProperty.class);

  /**
   * Each constant's key and spec are fixed at class initialisation.
   */
  private ProjectProperty(String key, ValueSpec values) {
    this.key = key;
    this.values = values;
  }

  @Override
  public String toString() {
    // Returns the stored key rather than the constant name, so "max.event.log.size" rather than
    // MAX_EVENT_LOG_SIZE; ImageStudioConfiguration relies on this for lookups.
    return key;
  }

  /**
   * Null maps to the spec default. Any other value is returned unchanged even if invalid, after a
   * check that passes testExactCase false.
   */
  public String validateOrGetDefaultStringValue(String value) {
    if (value == null) {
      return getDefaultValue();
    } else {
      testValidity(value, false);
      return value;
    }
  }

  /**
   * Null takes the spec default, so a missing MOBILE reads as false. Other text is checked with
   * testExactCase true, warned about if invalid, and handed to parseBoolean with false as the
   * fallback. An InternalException raised inside the try is logged as an error and answered from
   * getDefaultBooleanValue.
   */
  public boolean validateOrGetDefaultBooleanValue(String value) {
    try {
      if (value == null) {
        return getDefaultBooleanValue();
      } else {
        testValidity(value, true);
        return parseBoolean(value, false);
      }
    } catch (InternalException e) {
      // The raw text goes into the error message, so the log shows which value failed.
      _log.error("The string value '" + value + "' of project property " + toString() + " cannot be parsed as a Boolean value", e);
      return getDefaultBooleanValue();
    }
  }

  /**
   * Integer counterpart: a missing LAUNCH_WAIT_FOR_APP_IN_MILLISECONDS gives 2000. An out-of-range
   * value such as "-5" is warned about, yet still passed to parseInt with 0 as the fallback rather
   * than replaced by the default.
   */
  public int validateOrGetDefaultIntegerValue(String value) {
    try {
      if (value == null) {
        return getDefaultIntegerValue();
      } else {
        testValidity(value, true);
        return parseInt(value, 0);
      }
    } catch (InternalException e) {
      _log.error("The string value '" + value + "' of project property " + toString() + " cannot be parsed as an integer value", e);
      return getDefaultIntegerValue();
    }
  }

  /**
   * Never throws and never changes the value: null is skipped, and an invalid value only produces
   * a warning.
   */
  public void testValidity(String value, boolean testExactCase) {
    if (value != null && !isValidValue(value, testExactCase)) {
      _log.warn("The value (" + value + ") of property'" + toString() + "' is invalid");
    }
  }

  /**
   * These defaults come straight from the spec.
   */
  private String getDefaultValue() {
    return values == null ? null : values.getDefaultValue();
  }

  /**
   * The typed default getters throw InternalException when the spec does not support that type, as
   * BooleanValueSpec and IntegerRangeSpec do for each other's.
   */
  private int getDefaultIntegerValue() {
    return values == null ? (Integer) null : values.getDefaultIntegerValue();
  }

  private boolean getDefaultBooleanValue() {
    return values == null ? (Boolean) null : values.getDefaultBooleanValue();
  }

  /**
   * Delegates the check, including the meaning of testExactCase, to the spec; IntegerRangeSpec
   * ignores the flag.
   */
  private boolean isValidValue(String value, boolean testExactCase) {
    return values.isValid(value, testExactCase);
  }
}
