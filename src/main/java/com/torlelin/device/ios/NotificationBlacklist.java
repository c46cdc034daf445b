/*
 * Builds the set of lower-cased bundle ids whose notifications are ignored. It holds eight fixed
 * ids plus the remainder of every configuration key that starts, in any case, with the
 * notification blacklist prefix.
 */
package com.torlelin.device.ios;

import com.torlelin.appconfig.AppConfiguration;

import java.util.LinkedHashSet;

// @formatter:on

final class NotificationBlacklist extends LinkedHashSet<String> {

   // @formatter:off

   NotificationBlacklist() {
      super();
      // NOTE: All entries are stored lower cased
      add("com.apple.WebKit.WebContent".toLowerCase());
      add("com.apple.WebKit.Networking".toLowerCase());
      add("com.apple.Maps.Widget".toLowerCase());
      add("com.apple.AppPredictionWidget.extension".toLowerCase());
      add("com.apple.mobilecal.widget".toLowerCase());
      add("com.apple.UpNextWidget.extension".toLowerCase());
      add("com.apple.AdSheetPhone".toLowerCase());
      add("com.apple.SafariViewService".toLowerCase());

      AppConfiguration.getInstance().getProperties().entrySet().stream().filter(entry -> entry.getKey().toString().toLowerCase().startsWith(InstrumentsConnection.NOTIFICATION_BLACKLIST_PREFIX)).forEach(entry -> {
          // Only the key counts and the property value is ignored, so
          // ios.app.notification.blacklist.Com.Foo=anything adds com.foo. Insertion order is kept
          // and repeated ids collapse into one entry.
          String blacklistBundle = entry.getKey().toString().toLowerCase().substring(InstrumentsConnection.NOTIFICATION_BLACKLIST_PREFIX.length());
          this.add(blacklistBundle);
      });
   }

}
