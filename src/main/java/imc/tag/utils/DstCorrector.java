/*
 * Turns a date and a count of minutes after midnight into a zoned instant, moving local times that
 * fall in a daylight-saving gap to the moment the clocks jump.
 */
package imc.tag.utils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

public class DstCorrector {

  // When the requested local time falls into a DST gap, the next zone transition is returned instead
  public static DateTime getDateTimeCorrected(LocalDate date, DateTimeZone timezone, int minsInDay) {
    // LocalTime.plusMinutes wraps past midnight, so 1500 minutes becomes 01:00 of the same date.
    LocalDateTime local = date.toLocalDateTime(LocalTime.MIDNIGHT.plusMinutes(minsInDay));
    if (timezone.isLocalDateTimeGap(local)) {
      // The search starts at the day's start, so the first transition of that day is used; e.g.
      // 02:30 on a day that jumps at 02:00 gives 03:00 local.
      long transition = timezone.nextTransition(local.toLocalDate().toDateTimeAtStartOfDay(timezone).getMillis());
      return new DateTime(transition, timezone);
    }else {
      return date.toDateTime(LocalTime.MIDNIGHT.plusMinutes(minsInDay), timezone);
    }
  }

  public static DateTime getDateTimeCorrected(DateTime dateTime, DateTimeZone timezone, int minsInDay) {
    // Adds the minutes to the given instant, keeping dateTime's own zone.
    return dateTime.plusMinutes(minsInDay);
  }
}
