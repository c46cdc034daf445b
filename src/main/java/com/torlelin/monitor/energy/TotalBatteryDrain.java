package com.torlelin.monitor.energy;

import com.torlelin.image.agent.InternalException;

/**
 * Maintain the final recorded Device battery total.
 * The battery total units can be originally represented as % or mAh. The class logs a debug message if a change is detected.
 */
final class TotalBatteryDrain {
  private double totalDrain;
  private boolean inPercent;
  private boolean initialized;
  private final String deviceId;

  TotalBatteryDrain(String deviceId) {
    this.deviceId = deviceId;
    reset();
  }

  /**
   * The total is always overwritten. The unit is fixed by the first update after a reset, and
   * later unit changes are only logged.
   */
  synchronized void update(double total, boolean inPercent) {
    this.totalDrain = total;

    if (!this.initialized) {
      this.inPercent = inPercent;
      this.initialized = true;
    } else if (this.inPercent != inPercent) {
      AndroidEnergyMonitor.log.debug("Ignoring modification TotalBatteryDrain.units=" +
              (inPercent ? "%" : "mAh") +
              " for device# " + deviceId);
    }
  }

  /**
   * Both getters throw until the first update; check isInitialized first, as stopDeviceMonitor
   * does.
   */
  synchronized double getTotal() {
    if (!this.initialized)
      throw new InternalException(null, "TotalBatteryDrain is not initialized", "INTERNAL_ERROR");
    return totalDrain;
  }

  synchronized boolean isInPercent() {
    if (!this.initialized)
      throw new InternalException(null, "TotalBatteryDrain is not initialized", "INTERNAL_ERROR");
    return inPercent;
  }

  synchronized boolean isInitialized() {
    return initialized;
  }

  /**
   * inPercent is not cleared here, but it is reassigned by the next update because initialized is
   * false.
   */
  synchronized void reset() {
    this.initialized = false;
    this.totalDrain = 0.0;
  }
}
