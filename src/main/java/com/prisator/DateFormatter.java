package com.prisator;

import java.util.Calendar;

/**
 * Various date formatting functions
 */
public class DateFormatter {

  /**
   * Formats a date into a string (day separator month separator year)
   * @param cal date to format
   * @param sep separator
   * @return formatted date
   */
  public static String formatDate(Calendar cal, String sep) {
    String ret = null;
    Integer day = cal.get(Calendar.DAY_OF_MONTH);
    Integer month = cal.get(Calendar.MONTH) + 1;
    Integer year = cal.get(Calendar.YEAR);
    ret = day.toString() + sep + month.toString() + sep + year.toString();
    return ret;
  }
}
