package com.prisator;

import java.util.logging.Logger;

/**
 * Formats {@link Exception} for warning log messages
 *
 */
public class ExceptionFormatter {

  /**
   * Formats stack trace of the innermost cause of an {@link Exception} into
   * a log - friendly string
   * @param e input exception
   * @return exception stack trace
   */
  public static String formatTrace(Throwable e) {
    String r = e.toString() + "\n";
    Throwable cause = e;
    while (cause.getCause() != null) {
      cause = cause.getCause();
    }
    StackTraceElement[] traces = cause.getStackTrace();
    String tr = "";
    for (int a = 0; a < traces.length; a++) {
      StackTraceElement el = traces[a];
      tr = tr.concat(el.toString() + "\n");
    }

    r = e.toString() + "\n" + tr;
    return r;
  }

  /**
   * Formats and writes exception stack trace to the output log
   * @param e input exception
   * @param logger target logger; standard output is used when null
   * @return the formatted stack trace
   */
  public static String logTrace(Throwable e, Logger logger) {
    String msg = formatTrace(e);
    if (logger != null) {
      logger.severe(msg);
    } else {
      System.out.println(msg);
    }
    return msg;
  }
}
