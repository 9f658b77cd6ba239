/*
 * Converts between booleans, integers and text: null or zero counts as false, true maps to 1 and
 * false to 0, and two parsers read strings, one strict and throwing on unknown words, one lenient
 * and falling back to false.
 */
package com.prisator;

public class BooleanConverter{
	public static boolean isNonZero(Integer value){
		boolean ret = false;
		if (value != null){
			if (value != 0) ret = true;
		}
		return ret;
	}
	public static Integer toInteger(boolean value){
		Integer ret = 0;
		if (value == true){
			ret = 1;
		}
		return ret;
	}
	public static boolean parseBoolean(String bool){
		boolean ret = false;
		boolean fRecognized = false;
		// Matching ignores case, so "YES" or "true" both work; a null argument throws
		// NullPointerException from compareToIgnoreCase.
		if (bool.compareToIgnoreCase("True") == 0 || bool.compareToIgnoreCase("Yes") == 0 || bool.compareToIgnoreCase("1") == 0){
			ret = true;
			fRecognized = true;
		}
		if (bool.compareToIgnoreCase("False") == 0 || bool.compareToIgnoreCase("No") == 0 || bool.compareToIgnoreCase("0") == 0){
			ret = false;
			fRecognized = true;
		}
		if (!fRecognized){
			throw new ApplicationException("convertStringToBoolean", 1,"Invalid Boolean String value supplied:" + bool);
		}
		return ret;
	}
	/**
	 * A null argument makes compareToIgnoreCase throw, and the empty catch turns that into false;
	 * words other than 0, 1 and true in any case, such as "yes", also give false.
	 */
	public static Boolean parseBooleanSafe(String bool){
		Boolean ret = false;
		try{
			if (bool.compareToIgnoreCase("0") == 0){
				ret = false;
			}
			else if (bool.compareToIgnoreCase("1") == 0){
				ret = true;
			}
			else{
				ret = Boolean.parseBoolean(bool);
			}
		}
		catch (Exception e1){
		}
		return ret;
	}
}
