/*
 * Static Joda-Time helpers that turn a DateTime into display text, passing null through as null,
 * plus a timestamp string for the current moment.
 */
package com.torlelin.imagestudio.model;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;

public class DateFormatter {
  public static String formatMediumTime(DateTime dateTime) {
    if (dateTime == null) {
      return null;
    } else {
      return DateTimeFormat.mediumTime().print(dateTime);
    }
  }

  public static String formatDateForDisplay(DateTime dateTime) {
    if (dateTime == null) {
      return null;
    } else {
      // "MS" means a medium date and a short time, printed in the JVM's default zone.
      return DateTimeFormat.forStyle("MS").withZone(DateTimeZone.getDefault()).print(dateTime);
    }
  }

  public static String currentTimestamp() {
    DateTime now = new DateTime();
    return DateTimeFormat.forPattern("yyyy-MM-dd-HH-mm-ss").print(now);
  }
}
