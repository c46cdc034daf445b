/*
 * Empty AppConfig subclass that main installs when no configuration instance exists.
 */
package com.torlelin.device.instrumentation.android;

import com.torlelin.config.AppConfig;

final class DefaultInstrumentationConfig extends AppConfig {
}
