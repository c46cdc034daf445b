/*
 * Builds a map from lower-cased bundle id to a display name. It starts with two fixed entries,
 * then adds every configuration property whose key starts with the notification whitelist prefix.
 */
package com.torlelin.device.ios;

import com.torlelin.appconfig.AppConfiguration;

import java.util.HashMap;

// @formatter:on

final class BundleNameMap extends HashMap<String, String> {

   // @formatter:off

   BundleNameMap() {
      super();
      // NOTE: All entries are stored lower cased

      put(InstrumentsConnection.SPRINGBOARD_BUNDLE_ID.toLowerCase(), "SpringBoard");
      put("com.apple.mobilesafari".toLowerCase(), "Safari");

      // The prefix is compared with the lower-cased key and then cut off, and the value is
      // lower-cased too. So ios.app.notification.whitelist.Com.Foo=Bar gives key com.foo with
      // value bar, and a key equal to a fixed entry replaces it.
      AppConfiguration.getInstance().getProperties().entrySet().stream().filter(entry -> entry.getKey().toString().toLowerCase().startsWith(InstrumentsConnection.NOTIFICATION_WHITELIST_PREFIX)).forEach(entry -> {
          String whitelistKey = entry.getKey().toString().toLowerCase().substring(InstrumentsConnection.NOTIFICATION_WHITELIST_PREFIX.length());
          String whitelistVal = entry.getValue().toString().toLowerCase();
          String oldValue = this.put(whitelistKey, whitelistVal);
      });

   }
}
