package com.prisator;

import java.util.ArrayList;

/**
 * Various string array utilities
 */
public class StringArrays {

  /**
   * Construct a new string array which excludes specified string from a
   * passed string array (compared ignoring case)
   * @param in the string array to filter
   * @param what string to remove from input
   * @return the copy of the input string array without specified string, or
   * null if no element remains
   */
  public static String[] withoutString(String[] in, String what) {
    String[] ret = null;
    ArrayList<String> res=new ArrayList<String>();
    for (String pat : in) {
      if (pat.compareToIgnoreCase(what) != 0)
        res.add(pat);
    }
    if (res.size()>0)
     ret = res.toArray(new String[res.size()]);
    return ret;
  }

  /**
   * Joins together a component of a string array with given separator
   * @param array input array of strings
   * @param seps separator
   * @return a string consisting of array elements separated by a separator
   */
  public static String join(String[] array, String seps) {
    String ret = "";
    if (array != null) {
      int i = 0;
      for (String pat : array) {
        ret += pat;
        if (i < array.length - 1) {
          ret += seps;
        }
        i++;
      }
    }
    return ret;
  }

  /**
   * Checks if a given string array contains a given string
   * @param arr input array of strings
   * @param s string to look for
   * @return true if strings was present in array
   */
  public static Boolean containsString(String[] arr, String s) {
    Boolean ret = false;
    for (String pat : arr) {
      if (pat == null && s == null) {
        ret = true;
      }
      if (pat != null && s != null) {
        if (pat.compareTo(s) == 0) {
          ret = true;
        }
      }
    }
    return ret;
  }

  /**
   * Returns maximum of the passed integer array
   * @param ints array of integers
   * @return Maximum value or null if array is empty
   */
  public static Integer maxInteger(Integer[] ints) {
    Integer ret = null;
    for (Integer val : ints) {
      if (ret == null || val.intValue() > ret.intValue()) {
        ret = val;
      }
    }
    return ret;
  }
}
