/*
 * Works out a device's display size and orientation, either from an initial setting or by running
 * a displaysize.sh script and parsing its output. When no size is given, the constructor resolves
 * one and fixes the result into a lazily built OldOrientationPoller. queryDisplaySize falls back
 * to that poller when the script fails or its output cannot be parsed. getScreenSize goes through
 * findDisplaySize on every call, so it can run the script again.
 */
package com.torlelin.device.android.minicap.displaysize;

import com.torlelin.device.Orientation;
import com.torlelin.device.android.AndroidDeviceControl;
import com.torlelin.device.android.minicap.IMinicapClientCustomization;
import com.torlelin.device.android.minicap.client.MinicapPattern;
import com.torlelin.device.android.minicap.client.MinicapUtils;
import com.torlelin.utils.Funcs;
import com.torlelin.utils.LazyValue;
import com.torlelin.utils.ProcessRunner;
import com.torlelin.utils.StreamSelection;
import com.google.common.base.Joiner;

import java.io.IOException;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

abstract class DisplaySizeResolver extends BaseOrientationPoller {

  /**
   * Built only on the first getDelegate() call. It is still null while the constructor itself runs
   * findDisplaySize, so no delegate fallback is possible during construction.
   */
  private final LazyValue<OldOrientationPoller> displaySizeHolder;
  protected AndroidDeviceControl androidDevice;
  protected final String displaySizeScriptPath;

  DisplaySizeResolver(
      ProcessBuilder pb,
      final String scriptsWorkingDir,
      String displaySize,
      Orientation initialOrientation,
      String adb,
      AndroidDeviceControl androidDevice,
      final IMinicapClientCustomization customization) {
    super(displaySize, initialOrientation, adb);
    this.androidDevice = androidDevice;

    // The working directory plus a fixed name, e.g. /scripts gives /scripts/displaysize.sh.
    displaySizeScriptPath = scriptsWorkingDir + "/displaysize.sh";

    // Only a missing size triggers a lookup. If the pair stays null, the poller is later built
    // with a null size and the caller's orientation.
    if (displaySize == null) {
      Pair<String, Orientation> displaySizePair = findDisplaySize();
      setInitialOrientation(displaySizePair);
      if (displaySizePair != null) {
        displaySize = displaySizePair.getLeft();
        initialOrientation = displaySizePair.getRight();
      }
    }

    // Effectively final copies, so the lambda can capture the parameters that may have been
    // reassigned above.
    final String screenSize = displaySize;
    final Orientation orientation = initialOrientation;
    displaySizeHolder =
        LazyValue.of(
            () ->
                new OldOrientationPoller(
                    pb,
                    scriptsWorkingDir,
                    screenSize,
                    orientation,
                    androidDevice,
                    adb,
                    customization));
  }

  /**
   * On the first call, LazyValue builds the OldOrientationPoller from the size and orientation
   * fixed in the constructor.
   */
  public OldOrientationPoller getDelegate() {
    return displaySizeHolder.get();
  }

  @Override
  public String getScreenSize() {
    // Null when neither the initial setting, the script nor the delegate yields a pair.
    final Pair<String, Orientation> screenInfoPair = findDisplaySize();
    if (screenInfoPair == null) {
      return null;
    }
    return screenInfoPair.getLeft();
  }

  private Pair<String, Orientation> findDisplaySize() {
    // queryDisplaySize is passed as a method reference, so it is not evaluated here but handed to
    // Funcs.getOrSupply together with getInitialSetting().
    return Funcs.getOrSupply(getInitialSetting(), this::queryDisplaySize);
  }

  protected Pair<String, Orientation> parseDisplaySize(final String result) {

    // Null or empty output, output missing either pattern, and more than one distinct current size
    // all end in a null return.
    if (StringUtils.isNotEmpty(result)) {
      Set<String> curSizes = grepValues(MinicapPattern.CUR_DISPLAY_SIZE, result);
      Set<String> initSizes = grepValues(MinicapPattern.INIT_DISPLAY_SIZE, result);
      if (curSizes.isEmpty() || initSizes.isEmpty()) {
        MinicapUtils.logger()
            .info(
                result,
                " does not contain either ",
                MinicapPattern.CUR_DISPLAY_SIZE.getPattern().pattern(),
                " or " + MinicapPattern.INIT_DISPLAY_SIZE.getPattern().pattern());
      } else {
        // Orientation depends on whether the current size is also an initial size. Current
        // 1080x1920 with initial {1080x1920} gives PORTRAIT; current 1920x1080 with the same
        // initial set gives LANDSCAPE.
        if (curSizes.size() == 1) {
          final String curSize = joinValues(curSizes);
          final Orientation orientation =
              initSizes.contains(curSize) ? Orientation.PORTRAIT : Orientation.LANDSCAPE;
          return Pair.of(curSize, orientation);
        }
        MinicapUtils.logger()
            .warnLazily(
                () ->
                    "There are "
                        + curSizes.size()
                        + " current display sizes for device "
                        + this.deviceId
                        + ": "
                        + Joiner.on(", ").join(curSizes));
      }
    }
    return null;
  }

  // Falls back to the delegate poller when the script output cannot be parsed.
  private Pair<String, Orientation> queryDisplaySize() {
    ProcessBuilder pb = null;
    try {
      // The device shell is tried first. A null result sends the same script through a
      // ProcessBuilder from shellCommand, reading only stdout and bounded by MinicapUtils.TIMEOUT.
      String result = MinicapUtils.runShell(androidDevice, "sh", "-f", displaySizeScriptPath);
      if (result==null){
        pb =shellCommand(displaySizeScriptPath);
        result = MinicapUtils.SHELL.execute(pb, StreamSelection.STDOUT, MinicapUtils.TIMEOUT).toString();
      }

      Pair<String, Orientation> screenInfo = parseDisplaySize(result);
      if (screenInfo != null) {
        return screenInfo;
      }
    } catch
        (IOException ex) {
      // After logging, an IOException is handled like unparsable output and falls through to the
      // delegate.
      MinicapUtils.logger().error(ex, ProcessRunner.commandLineOf(pb), " caused an io-exception");
    }

    // The null check on displaySizeHolder covers calls made from the constructor before the field
    // is assigned. Otherwise the delegate is built on demand and asked for its size and screen
    // info.
    return displaySizeHolder == null || getDelegate() == null
        ? null
        : Pair.of(getDelegate().getScreenSize(), getScreenInfo());
  }


}
