package com.prisator;

/**
 * Some additional number handling functions
 */
public class NumberUtils {

  /**
   * Parses integer field or returns null value
   * @param in input string
   * @return Integer Value if parsed, null otherwise
   */
  public static Integer parseIntegerOrNull(String in) {
    Integer ret = null;
    try {
      ret = Integer.parseInt(in);
    } catch (Exception e) {
    }
    return ret;
  }

  /**
   * Compares two possibly null integers
   * @param in1 first integer
   * @param in2 second integer
   * @return true if both integers are set and equal, or both not set
   * (both null), false otherwise
   */
  public static Boolean equalIntegers(Integer in1, Integer in2) {
    Boolean ret = true;
    Boolean bl = false;

    if (in1 == null && in2 == null) {
      bl = true;
    }
    if (bl == false && in1 == null && in2 != null
            || (in1 != null && in2 == null)) {
      ret = false;
      bl = true;
    }
    if (bl == false) {
      if (in1.compareTo(in2) != 0) {
        ret = false;
        bl = true;
      }
    }

    return ret;
  }
}
