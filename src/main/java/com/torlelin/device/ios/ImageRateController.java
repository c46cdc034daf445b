/*
 * Paces repeated work by a per-device interval in milliseconds. Each take call hands lastTime and
 * the current rate to Waiter and stores what Waiter returns as the next starting point. The rate
 * is resolved lazily and cached, with -1 meaning unresolved. A change to either image-rate setting
 * resets it, so the next call reloads it. All methods that touch state are synchronized on the
 * instance.
 */
package com.torlelin.device.ios;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.DeviceSetting;
import com.torlelin.device.PropertyListener;
import com.torlelin.utils.Waiter;
import com.torlelin.utils.concurrent.Duration;

import java.util.function.Supplier;

import org.apache.log4j.Logger;

public class ImageRateController implements PropertyListener {
	private static final Logger _log = Logger.getLogger(ImageRateController.class);

	private final long defaultRate;
	private long rate = -1;
	private long lastTime = System.currentTimeMillis();
	private DeviceSource deviceSource;

	public ImageRateController(long defaultRate, DeviceInfoImpl deviceInfoImpl) {
		deviceSource = new DeviceLookupSource(this, deviceInfoImpl);
		this.defaultRate = defaultRate;
	}
	public ImageRateController(long defaultRate, Device device) {
		deviceSource = new FixedDeviceSource(this, device);
		this.defaultRate = defaultRate;
	}


	public ImageRateController(int defaultRate, String deviceId) {
		deviceSource = new DeviceCategory(this, deviceId);
		this.defaultRate = defaultRate;
	}

	public synchronized void set(long rate) {
		this.rate = rate;
	}

	public synchronized long takeElapsed(Duration timeUnit) {
		return lastTime = Waiter.waitUntilUnits(lastTime, rateAsDuration(), timeUnit);
	}

	public synchronized long takeElapsedUntil(Supplier<Boolean> until,
			Duration timeUnit) {
		return lastTime = Waiter.waitUntilCondition(lastTime, rateAsDuration(),
				timeUnit, until);
	}

	public synchronized ImageRateController restartTiming() {
		get();
		lastTime = System.currentTimeMillis();
		return this;
	}

	public synchronized long get() {
		// Starting from the default means a missing device, a missing property or a bad number all
		// leave defaultRate in place. For example, an image.rate of "x" logs a warning and keeps
		// the default.
		if (rate == -1) {
			rate = defaultRate;
			try {
				Device device = deviceSource.getDevice();
				if (device != null) {
					String string = device.getDeviceProperty("image.rate");
					if (string != null) {
						rate = Integer.parseInt(string);
					}
					// The listeners are registered whenever the rate is reloaded, so a later
					// setting change clears the cache through propertyChanged.
					DeviceSetting.IMAGE_RATE_IOS.addModificationListener(this,
							device.getDeviceInfo());
					DeviceSetting.IMAGE_RATE_OTHER.addModificationListener(
							this, device.getDeviceInfo());
				}
			} catch (Exception e) {
				_log.warn("Invalid image.rate value", e);
			}
		}
		return rate;
	}

	private Duration rateAsDuration() {
		return Duration.ms(get());
	}

	@Override
	public void propertyChanged(DeviceInfoImpl device,
			DeviceSetting deviceSetting, Object object) {
		set(-1);
	}

}
