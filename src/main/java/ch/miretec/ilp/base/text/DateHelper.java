/*
 * Small date utilities: elapsed time since 2001, modification checks at whole-second precision,
 * and offsets from the current clock.
 */
package ch.miretec.ilp.base.text;

import java.io.File;
import java.util.Date;

import org.apache.log4j.Logger;

public class DateHelper {
  private static Logger logger = Logger.getLogger(DateHelper.class);

  /**
   * Starts at local midnight on 1 January 2001, because the deprecated constructor counts years
   * from 1900 and months from 0. The millisecond difference is multiplied by 1000, so the result
   * always ends in three zeros.
   */
  public static long microsSince2001() {
    Date d2001 = new Date(101, 0, 1);
    long now = new Date().getTime();
    return (now - d2001.getTime()) * 1000;
  }

  /**
   * Both times are cut to whole seconds, so a file changed at 10.9 s counts as modified since 10.2
   * s. A null argument gives false.
   */
  public static boolean isFileModifiedSince(File child, Date dateChanged) {
    if (child != null && dateChanged != null) {
      long childLastModifiedSeconds = child.lastModified() / 1000;
      long dateChangedSeconds = dateChanged.getTime() / 1000;
      return childLastModifiedSeconds >= dateChangedSeconds;
    } else {
      return false;
    }
  }

  public static boolean isNotBefore(Date date, Date dateBaseLine) {
    if (date != null && dateBaseLine == null) {
      return true;
    } else if (date != null && dateBaseLine != null) {
      return !date.before(dateBaseLine);
    } else {
      return false;
    }
  }

  public static double secondsFromNow(Date change) {
    double now = new Date().getTime() / 1000.0;
    double then = change.getTime() / 1000.0;
    return then - now;
  }

  public static Date dateAfterSeconds(long seconds) {
    Date now = new Date();
    return new Date(now.getTime() + seconds * 1000L);
  }

  public static Date epoch() {
    return new Date(0);
  }
}
